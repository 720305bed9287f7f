/*
 * Checks the fixed path that main prints. Also checks the sector boundaries of getDirectionStr:
 * 22.5 still maps to the label for 0 while 22.6 moves on, and 337.6 and 360 wrap back to the label
 * for 0. Null gives an empty string, and values above 360 give a separate fixed label.
 */
package com.zw.convert_images.work;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

@ExtendWith(OutputCaptureExtension.class)
class ConverWorkerTest {

    @Test
    void mainPrintsTheCutPath(CapturedOutput output) {
        ConverWorker.main(new String[0]);
        assertEquals("/19/99/wKgYkGDufVSAfxaNAACbMZ0u-2E423.jpg", output.getOut().trim());
    }

    @Test
    void directionSectorBounds() {
        assertEquals("\u5317", ConverWorker.getDirectionStr(0.0));
        assertEquals("\u5317", ConverWorker.getDirectionStr(22.5));
        assertEquals("\u4e1c\u5317", ConverWorker.getDirectionStr(22.6));
        assertEquals("\u897f\u5317", ConverWorker.getDirectionStr(337.5));
        assertEquals("\u5317", ConverWorker.getDirectionStr(337.6));
        assertEquals("\u5317", ConverWorker.getDirectionStr(360.0));
        assertEquals("", ConverWorker.getDirectionStr(null));
        assertEquals("\u672a\u77e5\u6570\u636e", ConverWorker.getDirectionStr(361.0));
    }
}
