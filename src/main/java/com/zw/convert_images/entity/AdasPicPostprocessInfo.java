package com.zw.convert_images.entity;

import lombok.Data;

/**
 * 图片后处理信息，ADAS:PIC_POSTPROCESS:LIST 中每条记录的 JSON
 */
@Data
public class AdasPicPostprocessInfo {

    //图片地址
    private String url;

    //位置
    private String address;

    //监控对象名称
    private String monitorName;

    //方向角
    private Double direction;

    //终端型号
    private String terminalType;

    //终端编号
    private String deviceNumber;
}
