/*
 * Integration tests for the scheduled worker, which reads picture records from a Redis list in db
 * 12 and adds a band above each picture. Each test pushes JSON records with push, then polls with
 * await until drained reports that the list is gone and the worker's status flag is cleared. The
 * first test checks picture heights and pixel colours, and checks that a file outside the images
 * folder is left untouched. The second checks that a missing picture keeps being retried for ten
 * seconds before it is dropped.
 */
package com.zw.convert_images;

import com.alibaba.fastjson.JSONObject;
import com.zw.convert_images.redis.RedisHelper;
import com.zw.convert_images.task.ScheduledService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class ConvertImagesApplicationTests {

    private static final String LIST = "ADAS:PIC_POSTPROCESS:LIST";

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void scheduledWorkerAddsTheBandAndDropsBadRecords(@TempDir Path outside) throws Exception {
        Path folder = Files.createDirectories(Paths.get("/home/images", "test-" + System.nanoTime()));
        try {
            BufferedImage source = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = source.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 640, 480);
            File picture = folder.resolve("a.jpg").toFile();
            ImageIO.write(source, "jpg", picture);
            File narrow = folder.resolve("narrow.jpg").toFile();
            // A 200 by 100 picture must also gain the 50 pixel band, growing from 100 to 150 rows
            // high.
            ImageIO.write(source.getSubimage(0, 0, 200, 100), "jpg", narrow);
            Path foreign = outside.resolve("b.jpg");
            ImageIO.write(source, "jpg", foreign.toFile());
            byte[] foreignBytes = Files.readAllBytes(foreign);

            push("group1/M00/" + folder.getFileName() + "/a.jpg");
            push("group1/M00/" + folder.getFileName() + "/narrow.jpg");
            push("");
            // This url climbs out of the images folder to the temp file, whose bytes must come out
            // unchanged.
            push("group1/M00/../.." + foreign);
            // Draining alone is not enough, because the files may still be mid-rewrite. Both
            // heights must show the added 50 rows: 480 to 530 and 100 to 150.
            assertTrue(await(() -> drained() && ImageIO.read(picture).getHeight() == 530
                    && ImageIO.read(narrow).getHeight() == 150, 20));

            BufferedImage result = ImageIO.read(picture);
            // Row 40 falls inside the new 50 pixel top band, so its blue channel must be dark
            // rather than the source gray of 128.
            assertTrue((result.getRGB(5, 40) & 0xff) < 60, "top band is not the source");
            // Row 90 lies below the band, so it shows the gray source.
            assertTrue((result.getRGB(5, 90) & 0xff) > 100, "source below the band");
            assertArrayEquals(foreignBytes, Files.readAllBytes(foreign));
        } finally {
            // The folder sits outside the JUnit temp directory, so it is removed by hand, even
            // when an assertion fails.
            FileSystemUtils.deleteRecursively(folder);
        }
    }

    @Test
    void missingPictureIsDroppedOnceItsFirstFailureIsTenSecondsOld() throws Exception {
        long start = System.currentTimeMillis();
        push("group1/M00/test-" + System.nanoTime() + "/missing.jpg");
        assertTrue(await(this::drained, 30));
        // A drain that finishes in under ten seconds would mean the record was dropped before its
        // first failure had aged ten seconds.
        assertTrue(System.currentTimeMillis() - start >= 10000, "requeued within the first 10 s");
    }

    private void push(String url) {
        // The fields match AdasPicPostprocessInfo, and every record goes to db 12, where the
        // worker reads.
        redisHelper.getListRpush(LIST, new JSONObject().fluentPut("url", url).fluentPut("address", "Road 1")
                .fluentPut("monitorName", "m1").fluentPut("direction", 90.0).fluentPut("terminalType", "T1")
                .fluentPut("deviceNumber", "0001").toJSONString(), 12);
    }

    private boolean drained() {
        return !redisHelper.isContainsKey(LIST, 12) && !ScheduledService.CONVER_WORK_STATUS;
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 200 ms until the check passes or the deadline passes. An exception counts as not
     * yet passed.
     */
    private static boolean await(Check check, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (check.ok()) {
                    return true;
                }
            } catch (Exception e) {
                // the picture may be half written
            }
            Thread.sleep(200);
        }
        return false;
    }
}
