/*
 * Pops JSON image records one at a time from a Redis list in database 12 and maps each record's
 * URL to a file under /home/images. It rewrites that file as a JPEG with a 50-pixel text band
 * above the original picture, laid out by drawString with the address, monitor name, compass
 * label, terminal type and device number. run loops while ScheduledService.CONVER_WORK_STATUS is
 * set and clears the flag when the list is empty or the loop exits. Failed records go back to the
 * list through failImage, whose static retry map is shared by every worker.
 */
package com.zw.convert_images.work;

import com.alibaba.fastjson.JSONObject;
import com.zw.convert_images.entity.AdasPicPostprocessInfo;
import com.zw.convert_images.redis.RedisHelper;
import com.zw.convert_images.task.ScheduledService;
import com.zw.convert_images.utils.DateTimeUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

public class ConverWorker implements Runnable {

    private Logger log = LoggerFactory.getLogger(ConverWorker.class);

    private RedisHelper redisHelper;

	private static String REDIS_LIST_KEY = "ADAS:PIC_POSTPROCESS:LIST";
	private static int REDIS_DB = 12;

    private String threadId;

    private String pictureBaseUrl;

	/**
	 * Keyed by local file path; each value holds the first failure time in seconds and a failure
	 * count. Entries are added or updated in failImage and never removed in this class, and the
	 * plain HashMap is shared by every instance.
	 */
	private static Map<String,JSONObject> FAIL_IMAGE = new HashMap<>();

    public ConverWorker(String threadId,RedisHelper redisHelper,String pictureBaseUrl){
        this.threadId = threadId;
        this.redisHelper = redisHelper;
        this.pictureBaseUrl = pictureBaseUrl;
    }

    /**
     * Runs the same two-slash cut used in run on a sample URL: everything before the second slash
     * is dropped, leaving a path that begins "/19/99/".
     */
    public static void main(String[] args) {

		String str = "group1/M00/19/99/wKgYkGDufVSAfxaNAACbMZ0u-2E423.jpg";
		str = str.substring(str.indexOf("/", str.indexOf("/") + 1));
		System.out.println(str);
	}

    @Override
    public void run() {
		try {
			 while (ScheduledService.CONVER_WORK_STATUS) {

				long time = System.currentTimeMillis();
				 String image = redisHelper.getListPop(REDIS_LIST_KEY,REDIS_DB);
				 // An empty list ends this worker and clears the flag, so the next scheduled tick
				 // may start a new one.
				 if(StringUtils.isBlank(image)){
				 	ScheduledService.CONVER_WORK_STATUS = Boolean.FALSE;
					log.warn("{} \u65e0\u5f85\u5904\u7406\u56fe\u7247\u4fe1\u606f",threadId);
					return;
				 }
				String targetImageAddress = "";
				 String tempUrl ="";
				 FileOutputStream outImgStream = null;

				 try {

					 // Malformed JSON throws here while targetImageAddress is still empty, so
					 // failImage drops the record rather than requeueing it.
					 AdasPicPostprocessInfo target = JSONObject.parseObject(image, AdasPicPostprocessInfo.class);
					BufferedImage srcImage = null;
					 if(StringUtils.isBlank(target.getUrl())){
						 log.warn("{} \u5904\u7406:{},\u65e0\u56fe\u7247\u5730\u5740,\u6dfb\u52a0\u6c34\u5370\u5931\u8d25", threadId, target.getMonitorName());
						 // The record has already been popped, so skipping it here drops it for
						 // good.
						 continue;
					 }
					 tempUrl = target.getUrl();
					// For example, "group1/M00/19/99/x.jpg" becomes "/home/images/19/99/x.jpg". A
					// URL with fewer than two slashes makes substring throw, and since the address
					// is still empty, the record is dropped.
					targetImageAddress ="/home/images"+tempUrl.substring(tempUrl.indexOf("/", tempUrl.indexOf("/") + 1));
					// Normalizing resolves "..", so "group1/M00/../../etc/x.jpg" maps to
					// "/etc/x.jpg" and is rejected without a requeue.
					if(!isInsideImageBase(targetImageAddress)){
						log.warn("{} invalid image path:{}", threadId, tempUrl);
						targetImageAddress = "";
						continue;
					}
					// ImageIO.read returns null when no reader fits the file, and getWidth then
					// throws NullPointerException; the generic catch requeues the record through
					// failImage.
					srcImage = ImageIO.read(ResourceUtils.getFile(targetImageAddress));
					int width = srcImage.getWidth();
					int height = srcImage.getHeight();
					//创建新的画布
					BufferedImage newImage = new BufferedImage(width, height+50, BufferedImage.TYPE_INT_RGB);
					// New TYPE_INT_RGB pixels start black, and drawRect only outlines the band, so
					// the text is drawn in white on a black band.
					Graphics2D g = newImage.createGraphics();
					g.setColor(Color.WHITE);
					g.drawRect(0, 0, width,50);

					// Each column starts where the previous one returned. For a 1000-pixel width
					// with text that fits, the address spans x=10 to 410, the monitor name starts
					// at 410, and the direction label starts at 510.
					int lastWidth = drawString(g, target.getAddress() , 10, 20, newImage.getWidth() * 0.40);
					lastWidth = drawString(g,target.getMonitorName(),lastWidth, 20, newImage.getWidth() * 0.10);
					lastWidth = drawString(g,getDirectionStr(target.getDirection()),lastWidth, 20, newImage.getWidth() * 0.05);
					lastWidth = drawString(g,"\u8bbe\u5907\u578b\u53f7:"+target.getTerminalType(),lastWidth, 20, newImage.getWidth() * 0.23);
					drawString(g,"\u8bbe\u5907\u7f16\u53f7:"+target.getDeviceNumber(), lastWidth, 20, newImage.getWidth() * 0.23);

					//在指定坐标处开始画原始图片
					g.drawImage(srcImage, 0, 50, null);
					// Encoded in memory first, so a failed encoding leaves the file that was just read
					// untouched; then written over it.
					ByteArrayOutputStream jpgBytes = new ByteArrayOutputStream();
					ImageIO.write(newImage, "jpg", jpgBytes);
					// Opening the stream truncates the file, which is why encoding into memory
					// happens first.
					outImgStream =new FileOutputStream(targetImageAddress);
					jpgBytes.writeTo(outImgStream);
					 log.info("{} {} \u5904\u7406\u56fe\u7247:{} \u8017\u65f6:{}", new Object[]{threadId,target.getMonitorName(), target.getUrl(),System.currentTimeMillis()-time});
				}catch (NoSuchFileException ex){
					 failImage(targetImageAddress,image);
					 log.error("{} \u5904\u7406\u56fe\u7247:{} \u672a\u627e\u5230\u56fe\u7247,\u8f6c\u6362\u5931\u8d25", threadId, targetImageAddress);
				 } catch (IOException e) {
					 failImage(targetImageAddress,image);
					 log.error("{} \u5904\u7406\u56fe\u7247:{} \u8f6c\u6362\u5f02\u5e38A:{}", new Object[]{threadId, targetImageAddress, e.getMessage(), e});
				 }catch (Exception e){
					 failImage(targetImageAddress,image);
					 log.error("{} \u5904\u7406\u56fe\u7247:{} \u8f6c\u6362\u5f02\u5e38B:{}", new Object[]{threadId, targetImageAddress, e.getMessage(), e});
				 }finally {
					 // An IOException from flush or close escapes the inner try and reaches the
					 // outer catch, which stops this worker and clears the flag.
					 if(Objects.nonNull(outImgStream)){
						 outImgStream.flush();
						 outImgStream.close();
					 }
				 }
			 }
		}catch (Exception e){
			 e.printStackTrace();
		}
		// Reached when an exception ends the loop or the flag is cleared elsewhere; the empty-list
		// return has already cleared it.
		ScheduledService.CONVER_WORK_STATUS = Boolean.FALSE;
	}

	/**
	 * True only for a strict descendant of the base, so the base directory itself is refused.
	 */
	private static boolean isInsideImageBase(String address){
		Path base = Paths.get("/home/images").toAbsolutePath().normalize();
		Path target = Paths.get(address).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Requeues the raw record at the list tail. Failures within 10 s of the path's first failure
	 * always requeue; a later one gives up once the count exceeds 3, so spaced failures requeue
	 * four times.
	 */
	private void failImage(String targetImageAddress,String image){

		// A blank address means the failure happened before the file path was worked out, so the
		// record is not requeued.
		if(StringUtils.isBlank(targetImageAddress)){
			return;
		}
		long nowTime = DateTimeUtil.getNowSecondTimestamp();
		// An unseen path gets an empty object, so lastTime reads as 0 and handle as 0, and the
		// first failure always passes the check below.
		JSONObject result = FAIL_IMAGE.getOrDefault(targetImageAddress, new JSONObject());
		Long lastTime = result.getLongValue("lastTime");
		int handle = result.getIntValue("handle");
		// When a record is the only one left and fails at once, it is popped and requeued again
		// and again during its first 10 seconds. By then its count is above 3, so the next failure
		// after that drops it.
		if(nowTime-lastTime>10){
			if(handle>3){
				return;
			}
		}
		result.putIfAbsent("lastTime",nowTime);
		result.put("handle",++handle);
		FAIL_IMAGE.put(targetImageAddress,result);
		redisHelper.getListRpush(REDIS_LIST_KEY,image,REDIS_DB);
	}
    /**
     * 根据方向值获取方向文字
     * 
     * @param angle
     * @return
     */
    public static String getDirectionStr(Double angle) {
    	
    	/**
    	 * 方向值,每3个方位角之内显示同个方位
	    	*  0<=direction<=22.5度或337.5<direction<=360度的显示”北”, 
	    	*  22.5<direction<=67.5的显示”东北”	
			*  67.5<direction<=112.5的显示”东”
			*  112.5<direction<=157.5的显示”东南”	
			*  157.5<direction<=202.5的显示”南”
			*  202.5<direction<=247.5的显示”西南”	
			*  247.5<direction<=292.5的显示”西”
			*  292.5<direction<=337.5的显示”西北”
		 */
    	
    	String direction = "";
        // A null angle yields an empty label.
        if(Objects.isNull(angle)) {
        	return direction;
        }
        // Each branch covers a 45-degree sector whose upper edge is inclusive: 22.5 gets the first
        // label and 45.0 gets the second.
        if((0 <= angle && 22.5 >= angle)  || (337.5 < angle && angle <=360)) {
            direction = "\u5317";
        } else if(22.5 < angle && 67.5 >= angle){
            direction = "\u4e1c\u5317";
        } else if(67.5 < angle && 112.5 >= angle){
            direction = "\u4e1c";
        } else if(112.5 < angle && 157.5 >= angle){
            direction = "\u4e1c\u5357";
        } else if(157.5 < angle && 202.5 >= angle){
            direction = "\u5357";
        } else if(202.5 < angle && 247.5 >= angle){
            direction = "\u897f\u5357";
        } else if(247.5 < angle && 292.5 >= angle){
            direction = "\u897f";
        } else if(292.5 < angle && 337.5 >= angle){
            direction = "\u897f\u5317";
        } else {
        	// Reached for negative angles, angles above 360 and NaN, since every comparison above
        	// is false for them.
        	direction = "\u672a\u77e5\u6570\u636e";
        }
        return direction;
    }

	/**
	 * @param g        Graphics对象，JVM提供的画图工具
	 * @param text     需要绘制的文字
	 * @param x        绘制文字的x坐标
	 * @param y        绘制文字的y坐标
	 * @param maxWidth 最大长度，超过这个长度就换行
	 * @return 绘制文字后的x坐标
	 */
	public static int drawString(Graphics2D g, String text, int x, int y, Double maxWidth) {
		//使用JVM自带方法进行分行
		JLabel label = new JLabel(text);
		// The same bold 14-point font goes to the label for measuring and to g for drawing, so
		// measured widths match the drawn text.
		Font font = new Font("\u5b8b\u4f53", Font.BOLD, 14);
		label.setFont(font);
		g.setFont(font);
		//获取该文字的长度
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		int textH = metrics.getHeight();
		int textW = metrics.stringWidth(label.getText());

		String tempText = text;
		// When the text fits, the returned x is the slot width plus x, whatever the text's real
		// width is, so columns stay at fixed offsets.
		int lastWidth = maxWidth.intValue();

		boolean isSub = Boolean.FALSE;
		while (textW > maxWidth) {
			// Estimates characters per line by assuming uniform glyph width. For a width of 300 in
			// a 100 slot with 30 characters, n is 3 and the first cut is 10 characters; the inner
			// loop then shortens it until it fits. A slot under 1 pixel makes intValue 0, and this
			// division throws ArithmeticException.
			int n = textW / maxWidth.intValue();
			// At least one char per line, even when a single glyph is wider than the slot.
			int subPos = Math.max(1, tempText.length() / n);
			String drawText = tempText.substring(0, subPos);
			int subTxtW = metrics.stringWidth(drawText);
			//当截取宽度大于配置最大宽度
			while (subTxtW > maxWidth && subPos > 1) {
					subPos--;
					drawText = tempText.substring(0, subPos);
					subTxtW = metrics.stringWidth(drawText);
					// After wrapping, the returned x reflects the width of the last trimmed chunk;
					// a chunk that fit without trimming leaves lastWidth unchanged.
					lastWidth = subTxtW;
			}
			g.drawString(drawText, x, y);
			y = y + textH;
			// Uses the measured width of the chunk just drawn, so the loop ends once the remaining
			// width fits the slot.
			textW = textW - subTxtW;
			tempText = tempText.substring(subPos);
			isSub = Boolean.TRUE;
		}
		// Single-line text goes at y=27 rather than the caller's y, which sits it lower in the
		// 50-pixel band. Wrapped text starts at the caller's y and moves down one line height per
		// line.
		if(!isSub){
			y=27;
		}
		g.drawString(tempText, x, y);
		// The caller passes this as the next column's x.
		return lastWidth+x;
	}

}
