// PLAIN STAND-IN (test/start class path only) for the face compare service http://remote.example:40012/api/v1/faceCompare.
// It recognises no faces: it decodes the two base64 images (JPEG/PNG), shrinks each to a 16x16 colour thumbnail and
// answers similarity = 1 - (mean absolute channel difference) / 64, clamped to 0..1 (the same picture gives about 1,
// clearly different pictures 0). An empty or undecodable image is refused with resultCode "1".
package com.veltanix.stub;

import com.veltanix.stub.Backend.Req;
import com.veltanix.stub.Backend.Resp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class FaceCompareService implements Backend.Service {

    private static final int N = 16;

    @Override
    public Resp handle(Req req, Store s) throws IOException {
        if (!req.path.equals("/api/v1/faceCompare")) {
            return Resp.status(404, "not found");
        }
        byte[] a = RemoteService.base64(req.str("imageA")), b = RemoteService.base64(req.str("imageB"));
        if (a == null || b == null) {
            return Resp.fail("1", "比对图片为空");
        }
        int[] ta = thumbnail(a), tb = thumbnail(b);
        if (ta == null || tb == null) {
            return Resp.fail("1", "比对图片无法识别");
        }
        long diff = 0;
        for (int i = 0; i < ta.length; i++) {
            diff += Math.abs(ta[i] - tb[i]);
        }
        double similarity = Math.max(0, Math.min(1, 1 - (double) diff / ta.length / 64.0));
        Map<String, String> record = new LinkedHashMap<>();
        record.put("similarity", String.format(Locale.US, "%.4f", similarity));
        return Resp.ok(record);
    }

    /** N x N 缩略图的 R、G、B 值（每格取所覆盖像素的平均），无法解码时为 null */
    private static int[] thumbnail(byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null || img.getWidth() < 1 || img.getHeight() < 1) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        long[] sum = new long[N * N * 3];
        int[] count = new int[N * N];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = (y * N / h) * N + x * N / w;
                int rgb = img.getRGB(x, y);
                sum[cell * 3] += (rgb >> 16) & 0xFF;
                sum[cell * 3 + 1] += (rgb >> 8) & 0xFF;
                sum[cell * 3 + 2] += rgb & 0xFF;
                count[cell]++;
            }
        }
        int[] out = new int[N * N * 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = count[i / 3] == 0 ? 0 : (int) (sum[i] / count[i / 3]);
        }
        return out;
    }
}
