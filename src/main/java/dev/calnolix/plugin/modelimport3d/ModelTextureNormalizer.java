/*
 * Turns uploaded texture bytes into a fresh opaque RGB PNG. It bounds the input size, lets ImageIO
 * choose a reader from the content, and accepts only PNG or JPEG. It checks the header dimensions
 * before decoding, copies pixels while rejecting any that are not fully opaque, and re-encodes the
 * result under the same size cap.
 */
package dev.calnolix.plugin.modelimport3d;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

final class ModelTextureNormalizer {

    static byte[] png(byte[] input) throws IOException {
        // Between 8 bytes and 8 MiB inclusive.
        if (input == null || input.length < 8 || input.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("贴图文件大小超限。");
        }

        try (var stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(input))) {
            var readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IllegalArgumentException("贴图需要 PNG 或 JPEG。");
            }
            var reader = readers.next();
            try {
                var format = reader.getFormatName();
                if (!format.equalsIgnoreCase("png")
                        && !format.equalsIgnoreCase("jpeg")
                        && !format.equalsIgnoreCase("jpg")) {
                    throw new IllegalArgumentException("贴图需要 PNG 或 JPEG。");
                }
                // Forward-only reading with metadata ignored.
                reader.setInput(stream, true, true);

                var w = reader.getWidth(0);
                var h = reader.getHeight(0);
                // Dimensions come from the header, so oversized images are refused before any
                // pixels are decoded. For example, 1024 by 1024 is exactly 1,048,576 and passes,
                // while 2048 by 1024 fails. The long product avoids int overflow.
                if (w <= 0
                        || h <= 0
                        || (w & (w - 1)) != 0
                        || (h & (h - 1)) != 0
                        || (long) w * h > 1_048_576L) {
                    throw new IllegalArgumentException("当前贴图要求二次幂尺寸，解码后最多 1,048,576 像素。");
                }

                var decoded = reader.read(0);
                var rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (var y = 0; y < h; y++) {
                    for (var x = 0; x < w; x++) {
                        var pixel = decoded.getRGB(x, y);
                        // The top byte of an ARGB value is alpha, and only 0xFF, fully opaque, is
                        // accepted.
                        if (pixel >>> 24 != 0xFF) {
                            throw new IllegalArgumentException("暂不支持透明贴图。");
                        }
                        rgb.setRGB(x, y, pixel);
                    }
                }

                var output = new ByteArrayOutputStream();
                if (!ImageIO.write(rgb, "png", output)) {
                    throw new IOException("PNG encoder unavailable");
                }
                var png = output.toByteArray();
                if (png.length > 8 * 1024 * 1024) {
                    throw new IllegalArgumentException("规范化 PNG 超限。");
                }
                return png;
            } finally {
                // Disposing in finally releases the reader on every path, including rejections.
                reader.dispose();
            }
        }
    }
}
