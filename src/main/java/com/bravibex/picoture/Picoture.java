/*
 * Runs a small HTTP worker that turns an uploaded image or PDF body into JPEG output. Command-line
 * options set the listen address and the defaults for the single-picture route. Both picture
 * routes read the body in similar ways: they render the first PDF page, or decode the image and
 * keep any filters the reader adds. Transparent pixels are then flattened onto white before
 * resizing. /pictures builds a preview of about a requested pixel area plus a thumbnail taken from
 * that preview, and streams both in one binary frame, while /picture streams a single JPEG.
 */
package com.bravibex.picoture;

import com.twelvemonkeys.servlet.image.IIOProviderContextListener;

import io.javalin.Javalin;
import io.javalin.http.HttpCode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import net.coobird.thumbnailator.ThumbnailParameter;
import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.filters.ImageFilter;
import net.coobird.thumbnailator.geometry.Positions;
import net.coobird.thumbnailator.resizers.DefaultResizerFactory;
import net.coobird.thumbnailator.resizers.Resizers;
import net.coobird.thumbnailator.tasks.UnsupportedFormatException;
import net.coobird.thumbnailator.tasks.io.InputStreamImageSource;
import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Picoture {

    private static final Logger logger = LoggerFactory.getLogger(Picoture.class);

    /**
     * Default side of the thumbnail bounding box, shared by both routes and by the width and
     * height options.
     */
    private static final int defaultThumbnailDimension = 96;
    /**
     * Default pixel count of a /pictures preview, the area of an 800 by 800 square; requests may
     * ask for 40000 to 4000000.
     */
    private static final int defaultPreviewArea = 640000;
    private static final float defaultQuality = 0.77f;
    /**
     * Longest side ratio /pictures keeps; sanitizeAspectRatio crops anything beyond 5:1 around the
     * centre.
     */
    private static final int maximumAspectRatio = 5;

    // input is a picture unless the content type is application/pdf
    // in which case only the first page of the pdf is used as a picture
    private static InputPicture imageInputReader(String contentType, InputStream inputStream) throws Exception {
        BufferedImage thumbnail;
        List<ImageFilter> extraFilters = null;
        if("application/pdf".equals(contentType)) {
            try (PDDocument pdfDoc = PDDocument.load(inputStream)) {
                PDFRenderer pdfRender = new PDFRenderer(pdfDoc);
                // Only page 0 is rendered, at 150 DPI, so an 8.5 by 11 inch page comes out at
                // about 1275 by 1650 pixels before any resizing; this branch returns no extra
                // filters.
                thumbnail = pdfRender.renderImageWithDPI(0, 150);
            }
        } else {
            // The parameter is handed to the image source so that reading, with EXIF orientation
            // enabled, can record filters in it; those filters are then carried along with the
            // decoded image.
            ThumbnailParameter prepareParam = new ThumbnailParameter(new Dimension(16, 16), null, true, null, null, 1.0f, 0, null, DefaultResizerFactory.getInstance(), true, true);
            InputStreamImageSource imageSource = new InputStreamImageSource(inputStream);
            imageSource.setThumbnailParameter(prepareParam);
            thumbnail = imageSource.read();
            // An empty filter list is left as null so sourceImageBuilder skips addFilters.
            if(prepareParam.getImageFilters().size() > 0) {
                extraFilters = prepareParam.getImageFilters();
            }
        }
        return new InputPicture(thumbnail, extraFilters);
    }

    /**
     * Crops a centred band when one side exceeds 5 times the other; for 100 by 800, wMax is 500 <
     * 800, so rows 150 to 649 are kept and the result is 100 by 500.
     */
    private static BufferedImage sanitizeAspectRatio(BufferedImage source) throws IOException {
        int w = source.getWidth();
        int wMax = w * maximumAspectRatio;
        int h = source.getHeight();
        int hMax = h * maximumAspectRatio;
        if(wMax < h) {
            // Resizers.NULL with a size equal to the region copies pixels without scaling, so the
            // crop is the only change.
            return Thumbnails.of(source).sourceRegion(0, (h - wMax) >> 1,  w, wMax).crop(Positions.CENTER).resizer(Resizers.NULL).size(w, wMax).asBufferedImage();
        } else if(hMax < w) {
            return Thumbnails.of(source).sourceRegion((w - hMax) >> 1, 0,  hMax, h).crop(Positions.CENTER).resizer(Resizers.NULL).size(hMax, h).asBufferedImage();
        } else {
            return source;
        }
    }

    /**
     * Draws the image onto an opaque white canvas.
     */
    private static class DrawWhiteCanvasFilter implements ImageFilter {
        /**
         * The white canvas is TYPE_INT_RGB, so any transparent or partly transparent pixel is
         * blended against white and the returned image has no alpha channel.
         */
        public BufferedImage apply(BufferedImage img) {
            int w = img.getWidth();
            int h = img.getHeight();
            BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphic = newImage.createGraphics();
            graphic.setColor(Color.white);
            graphic.fillRect(0, 0, w, h);
            graphic.drawRenderedImage(img, null);
            graphic.dispose();
            return newImage;
        }
    }

    /**
     * Returns a builder that still needs a size or scale call before output; the white canvas
     * filter, when added, is registered before the reader's filters.
     */
    private static Thumbnails.Builder<BufferedImage> sourceImageBuilder(BufferedImage source, List<ImageFilter> extraFilters) {
        Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(source);
        // add a white canvas underneath if the input has alpha channel
        if(source.getColorModel().hasAlpha()) {
            builder = builder.addFilter(new DrawWhiteCanvasFilter());
        }
        // in any case convert to TYPE_INT_ARGB
        builder = builder.imageType(BufferedImage.TYPE_INT_ARGB);
        // add back filters (from input) if present
        if(extraFilters != null) {
            builder = builder.addFilters(extraFilters);
        }
        return builder;
    }

    /**
     * Never enlarges: an image inside the box passes through unscaled, otherwise Thumbnailator
     * fits it inside the box keeping its ratio, so 1000 by 500 into 96 by 96 gives 96 by 48.
     */
    private static Thumbnails.Builder<BufferedImage> resizeBuilderDims(BufferedImage source, int maxWidth, int maxHeight) {
        Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(source);
        int w = source.getWidth();
        int h = source.getHeight();
        if (w <= maxWidth && h <= maxHeight)
        {
            builder = builder.resizer(Resizers.NULL).scale(1);
        }
        else
        {
            builder = builder.size(Math.min(w, maxWidth), Math.min(h, maxHeight));
        }
        return builder;
    }

    /**
     * Writes the int big-endian; 0x00012345 becomes 00 01 23 45, and the byte casts keep only the
     * low 8 bits, so the sign from the shifts does not matter.
     */
    private static byte[] intToByteArray(int data) {
        byte[] result = new byte[4];
        result[0] = (byte) ((data & 0xFF000000) >> 24);
        result[1] = (byte) ((data & 0x00FF0000) >> 16);
        result[2] = (byte) ((data & 0x0000FF00) >> 8);
        result[3] = (byte) ((data & 0x000000FF) >> 0);
        return result;
    }

    // max 15 bits
    private static int encodeWidthHeight(int w, int h) {
        int o = 0;
        int m=1;
        for (int i=0; i<15; i++,m<<=1) {
            // Interleaves the bits: bit i of w goes to position 2i+1 and bit i of h to 2i, so w=3,
            // h=1 gives binary 1011, which is 11; bits above 14 of either value are dropped and
            // the result fits in 30 bits.
            o |= (((w&m)<<1)|(h&m))<<i;
        }
        return o;
    }

    public static void main(String[] args) {

        // On macOS this keeps AWT image work from showing an application icon in the Dock.
        System.setProperty("apple.awt.UIElement", "true");

        String name_version = "Picoture " + getVersion();

        ArgumentParser parser = ArgumentParsers.newFor("Picoture").build()
            .defaultHelp(true)
            .description("Small worker-server to create pictures from input data.")
            .version(name_version);

        parser.addArgument("--version")
            .action(Arguments.version());

        parser.addArgument("--host")
            .setDefault("127.0.0.1")
            .help("Specify the address to listen on");

        parser.addArgument("--port")
            .type(Integer.class)
            .choices(Arguments.range(1, 65535))
            .setDefault(7070)
            .help("Specify the port to listen on");

        parser.addArgument("--width") //
            .type(Integer.class) //
            .choices(Arguments.range(16, 800)) //
            .setDefault(defaultThumbnailDimension) //
            .help("Specify the maximum width of generated pictures.");

        parser.addArgument("--height") //
            .type(Integer.class) //
            .choices(Arguments.range(16, 800)) //
            .setDefault(defaultThumbnailDimension) //
            .help("Specify the maximum height of generated pictures.");

        parser.addArgument("--quality") //
            .type(Float.class) //
            .choices(Arguments.range(0.0f, 1.0f)) //
            .setDefault(defaultQuality) //
            .help("Specify the quality of generated pictures.");

        Namespace ns = null;
        // On a bad option the parser prints the error and the process exits with status 1, so ns
        // is set in every later use.
        try {
            ns = parser.parseArgs(args);
        } catch (ArgumentParserException e) {
            parser.handleError(e);
            System.exit(1);
        }

        Javalin app = Javalin.create(config -> {
            config.configureServletContextHandler(handler -> {
                // TwelveMonkeys' listener registers the ImageIO plugins found on the classpath
                // with the servlet context, so decoding can use the extra formats.
                handler.addEventListener(new IIOProviderContextListener());
            });
        }).start(ns.getString("host"), ns.getInt("port"));

        app.get("/version", ctx -> {
            ctx.result(name_version);
        });

        app.post("/pictures", ctx -> {
            // Each query parameter is optional, but a value outside its range fails validation and
            // the request is rejected before any decoding.
            int pArea = ctx.queryParamAsClass("pArea", Integer.class)
                    .check(value -> value>=40000 && value<=4000000, "PREVIEW_AREA_NOT_IN_RANGE")
                    .getOrDefault(defaultPreviewArea);
            int tMaxWidth = ctx.queryParamAsClass("tWidth", Integer.class)
                    .check(value -> value>=16 && value<=500, "THUMBNAIL_WIDTH_NOT_IN_RANGE")
                    .getOrDefault(defaultThumbnailDimension);
            int tMaxHeight = ctx.queryParamAsClass("tHeight", Integer.class)
                    .check(value -> value>=16 && value<=500, "THUMBNAIL_HEIGHT_NOT_IN_RANGE")
                    .getOrDefault(defaultThumbnailDimension);
            float quality = ctx.queryParamAsClass("quality", Float.class)
                    .check(value -> value>=0.0f && value <= 1.0f, "QUALITY_NOT_IN_RANGE")
                    .getOrDefault(defaultQuality);

            try {
                InputPicture inputPicture = imageInputReader(ctx.contentType(), ctx.bodyAsInputStream());

                // The image is first flattened and filtered at its own size, then cropped to at
                // most 5:1, so the preview maths below works on the final proportions.
                BufferedImage filteredImage = sanitizeAspectRatio(
                    sourceImageBuilder(inputPicture.image, inputPicture.filters)
                    .resizer(Resizers.NULL)
                    .scale(1)
                    .asBufferedImage());
                float c = (float)filteredImage.getHeight() / filteredImage.getWidth();
                // For 1600 by 1200 and pArea 640000, c is 0.75, pWidth is round(sqrt(853333.3)) =
                // 924 and pHeight is round(693) = 693, about 640332 pixels.
                int pWidth = (int)Math.round(Math.sqrt(pArea / c));
                int pHeight = Math.round(pWidth * c);
                // resizeBuilderDims never enlarges, so an image already smaller than the computed
                // box keeps its size.
                BufferedImage previewImage = resizeBuilderDims(filteredImage, pWidth, pHeight).asBufferedImage();

                // we just derive the thumbnail from the preview, decoded previously
                Thumbnails.Builder<BufferedImage> thumbnailBuilder =
                    resizeBuilderDims(previewImage, tMaxWidth, tMaxHeight);

                // The content type is set before anything is written so it goes out with the
                // response headers.
                OutputStream outputStream = ctx.contentType("application/octet-stream").res.getOutputStream();

                // we first write the thumbnailData length as an integer
                // then we write the thumbnail data
                // then follow the processed dimensions of the preview (4 bytes)
                // then finally the preview data
                ByteArrayOutputStream thumbnailData = new ByteArrayOutputStream(1024*128);
                // The thumbnail is encoded into memory first because its byte length has to
                // precede it in the stream.
                thumbnailBuilder.outputFormat("jpg").outputQuality(quality).toOutputStream(thumbnailData);
                outputStream.write(intToByteArray(thumbnailData.size()));
                thumbnailData.writeTo(outputStream);
                thumbnailData.close();

                // Frame layout: 4-byte length, thumbnail JPEG, 4-byte interleaved preview size
                // from encodeWidthHeight, then the preview JPEG up to the end of the body.
                outputStream.write(intToByteArray(encodeWidthHeight(previewImage.getWidth(), previewImage.getHeight())));
                Thumbnails
                    .of(previewImage)
                    .resizer(Resizers.NULL)
                    .scale(1)
                    .outputFormat("jpg")
                    .outputQuality(quality)
                    .toOutputStream(outputStream);
            } catch (UnsupportedFormatException e) {
                // Undecodable image formats answer 415.
                ctx.status(HttpCode.UNSUPPORTED_MEDIA_TYPE);
            } catch (IOException e) {
                // Other read, render or write failures, including a broken PDF, answer 422.
                ctx.status(HttpCode.UNPROCESSABLE_ENTITY);
            }
        });

        // These command-line values apply only to /picture; /pictures takes its limits from query
        // parameters.
        final int maxWidth = ns.getInt("width");
        final int maxHeight = ns.getInt("height");
        final float quality = ns.getFloat("quality");

        // Returns one JPEG within the configured box; on any failure a status is set, thumbnail
        // stays null or the write fails, and no image is sent.
        app.post("/picture", ctx -> {
            // Determine how to build our thumbnail depending on the input content-type
            String contentType = ctx.contentType();
            BufferedImage thumbnail = null;
            List<ImageFilter> extraFilters = null;
            if ("application/pdf".equals(contentType)) {
                try (PDDocument pdfDoc = PDDocument.load(ctx.bodyAsInputStream())) {
                    PDFRenderer pdfRender = new PDFRenderer(pdfDoc);
                    // At 72 DPI one PDF point becomes one pixel, so an 8.5 by 11 inch page renders
                    // at 612 by 792.
                    thumbnail = pdfRender.renderImageWithDPI(0, 72.0f);
                } catch (IOException e) {
                    ctx.status(HttpCode.UNPROCESSABLE_ENTITY);
                }
            } else {
                ThumbnailParameter prepareParam = new ThumbnailParameter(
                        new Dimension(16, 16), // thumbnailSize
                        null, // sourceRegion
                        true, // keepAspectRatio
                        null, // outputFormat
                        null, // outputFormatType
                        1.0f, // outputQuality
                        0, // imageType
                        null, // filters
                        DefaultResizerFactory.getInstance(), // resizerFactory
                        true, // fitWithinDimensions
                        true // useExifOrientation
                );
                InputStreamImageSource imageSource = new InputStreamImageSource(ctx.bodyAsInputStream());
                imageSource.setThumbnailParameter(prepareParam);
                try {
                    thumbnail = imageSource.read();
                    // Keeps any filters the reader recorded, such as EXIF orientation, for the
                    // builder below.
                    if (prepareParam.getImageFilters().size() > 0) {
                        extraFilters = prepareParam.getImageFilters();
                    }
                } catch (UnsupportedFormatException e) {
                    ctx.status(HttpCode.UNSUPPORTED_MEDIA_TYPE);
                }
            }

            // Generate the thumbnail
            if (thumbnail != null) {
                Thumbnails.Builder<BufferedImage> builder = Thumbnails.of(thumbnail);
                // Same flattening and filter order as sourceImageBuilder, written inline here.
                if (thumbnail.getColorModel().hasAlpha()) {
                    builder = builder.addFilter(new DrawWhiteCanvasFilter());
                }
                builder = builder.imageType(BufferedImage.TYPE_INT_ARGB);
                if (extraFilters != null) {
                    builder = builder.addFilters(extraFilters);
                }
                final int w = thumbnail.getWidth();
                final int h = thumbnail.getHeight();
                // An image that already fits is sent unscaled, even with an extreme side ratio.
                if ((w <= maxWidth) && (h <= maxHeight)) {
                    // Just pass by the NULL resizer
                    builder = builder.resizer(Resizers.NULL).scale(1.0);
                } else if (w * 8 < h) {
                    // For taller than 8:1, a centred band 8 times the width is kept and cropped to
                    // exactly maxWidth/8 by maxHeight; 100 by 1000 with 96 by 96 keeps rows 100 to
                    // 899 and outputs 12 by 96.
                    builder = builder.sourceRegion(0, (h - w * 8) >> 1 /* / 2 */, w, w * 8).crop(Positions.CENTER).size(maxWidth >> 3 /* / 8 */, maxHeight);
                } else if (h * 8 < w) {
                    // The same rule turned sideways: a centred band 8 times the height, output
                    // maxWidth by maxHeight/8.
                    builder = builder.sourceRegion((w - h * 8) >> 1 /* / 2 */, 0, h * 8, h).crop(Positions.CENTER).size(maxWidth, maxHeight >> 3 /* / 8 */);
                } else {
                    // Otherwise the image is fitted inside maxWidth by maxHeight keeping its
                    // ratio.
                    builder = builder.size(maxWidth, maxHeight);
                }
                try {
                    builder
                            .outputFormat("jpg")
                            .outputQuality(quality)
                            .toOutputStream(ctx.contentType("image/jpeg").res.getOutputStream()); // Stream directly to response
                } catch (IOException e) {
                    ctx.status(HttpCode.UNPROCESSABLE_ENTITY);
                }
            }
        });
    }

    /**
     * Reads the version Maven stores in pom.properties on the classpath; when the file is absent
     * or reading fails, "?" is returned.
     */
    private static String getVersion() {
        String version = null;
        try (InputStream stream = Picoture.class.getResourceAsStream("/META-INF/maven/com.bravibex.picoture/picoture/pom.properties")) {
            if (stream != null) {
                Properties properties = new Properties();
                properties.load(stream);
                version = properties.getProperty("version");
            }
        } catch (Exception e) { /* Ignore */ }
        if (version == null) {
            version = "?";
        }
        return version;
    }
}
