package com.bravibex.picoture;

import com.twelvemonkeys.servlet.image.IIOProviderContextListener;

import io.javalin.Javalin;
import io.javalin.http.HttpCode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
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

  /**
   * Draws the image onto an opaque white canvas.
   */
  private static class DrawWhiteCanvasFilter implements ImageFilter {
    @Override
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

  public static void main(String[] args) {
    // This must be set before any AWT class loads, so that macOS shows no dock icon.
    System.setProperty("apple.awt.UIElement", "true");
    String version = getVersion();
    String name_version = "Picoture " + version;
    ArgumentParser parser = ArgumentParsers.newFor("Picoture").build() //
        .defaultHelp(true) //
        .description("Small worker-server to create small pictures from input data.") //
        .version(name_version); //

    parser.addArgument("--version") //
        .action(Arguments.version());

    parser.addArgument("--host") //
        .setDefault("127.0.0.1") //
        .help("Specify the address to listen on");

    parser.addArgument("--port") //
        .type(Integer.class) //
        .choices(Arguments.range(1, 65535)) //
        .setDefault(7070) //
        .help("Specify the port to listen on");

    // The minimum of 16 keeps the eighth used for extreme aspect ratios at 2 pixels or more.
    parser.addArgument("--width") //
        .type(Integer.class) //
        .choices(Arguments.range(16, 800)) //
        .setDefault(96) //
        .help("Specify the maximum width of generated pictures.");

    parser.addArgument("--height") //
        .type(Integer.class) //
        .choices(Arguments.range(16, 800)) //
        .setDefault(96) //
        .help("Specify the maximum height of generated pictures.");

    parser.addArgument("--quality") //
        .type(Float.class) //
        .choices(Arguments.range(0.0f, 1.0f)) //
        .setDefault(0.77f) //
        .help("Specify the quality of generated pictures.");

    Namespace ns = null;
    try {
      ns = parser.parseArgs(args);
    } catch (ArgumentParserException e) {
      parser.handleError(e);
      // Exiting here keeps ns from being used while still null.
      System.exit(1);
    }

    Javalin app = Javalin.create(
        config -> {
          config.configureServletContextHandler(handler -> {
            // This registers the ImageIO plugins found in the servlet context, so extra formats
            // can be read.
            handler.addEventListener(new IIOProviderContextListener());
          });
        }
    ).start(ns.getString("host"), ns.getInt("port"));

    final int maxWidth = ns.getInt("width");
    final int maxHeight = ns.getInt("height");
    final float quality = ns.getFloat("quality");

    app.get("/version", ctx -> ctx.result(name_version));

    app.post("/picture", ctx -> {
      // Determine how to build our thumbnail depending on the input content-type
      String contentType = ctx.contentType();
      BufferedImage thumbnail = null;
      List<ImageFilter> extraFilters = null;
      if ("application/pdf".equals(contentType)) {
        try (PDDocument pdfDoc = PDDocument.load(ctx.bodyAsInputStream())) {
          PDFRenderer pdfRender = new PDFRenderer(pdfDoc);
          // Only the first page is rendered. At 72 DPI one PDF point is one pixel, so a 612x792 pt
          // page gives 612x792 px before scaling.
          thumbnail = pdfRender.renderImageWithDPI(0, 72.0f);
        } catch (IOException e) {
          // The thumbnail stays null here, so the response carries only this status and no image
          // body.
          ctx.status(HttpCode.UNPROCESSABLE_ENTITY);
        }
      } else {
        // This parameter only lets the source honour EXIF orientation while reading. The filters
        // it collects are applied again in the builder below, so rotated photos come out upright.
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
        // JPEG has no alpha channel, so transparent pixels are flattened onto white first.
        if (thumbnail.getColorModel().hasAlpha()) {
          builder = builder.addFilter(new DrawWhiteCanvasFilter());
        }
        builder = builder.imageType(BufferedImage.TYPE_INT_ARGB);
        if (extraFilters != null) {
          builder = builder.addFilters(extraFilters);
        }
        final int w = thumbnail.getWidth();
        final int h = thumbnail.getHeight();
        // Images already inside both limits are re-encoded at their own size and are never
        // upscaled.
        if ((w <= maxWidth) && (h <= maxHeight)) {
          // Just pass by the NULL resizer
          builder = builder.resizer(Resizers.NULL).scale(1.0);
        } else if (w * 8 < h) {
          // Images more than 8 times taller than wide keep only a centered 1:8 band, scaled to an
          // eighth of the maximum width. For example, with w=100, h=1000 and limits of 96, the
          // band starts at y=100 and is 800 tall, and the output is 12x96.
          builder = builder.sourceRegion(0, (h - w * 8) >> 1 /* / 2 */, w, w * 8).crop(Positions.CENTER).size(maxWidth >> 3 /* / 8 */, maxHeight);
        } else if (h * 8 < w) {
          // This mirrors the tall case for images more than 8 times wider than tall: a centered
          // 8:1 band, output at an eighth of the maximum height.
          builder = builder.sourceRegion((w - h * 8) >> 1 /* / 2 */, 0, h * 8, h).crop(Positions.CENTER).size(maxWidth, maxHeight >> 3 /* / 8 */);
        } else {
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

  private static String getVersion() {
    String version = null;
    try (InputStream stream = Picoture.class.getResourceAsStream("/META-INF/maven/com.bravibex.picoture/picoture/pom.properties")) {
      if (stream != null) {
        Properties properties = new Properties();
        properties.load(stream);
        version = properties.getProperty("version");
      }
    } catch (Exception e) { /* Ignore */ }
    // Without the packaged pom.properties, for example when run from classes, "?" is reported.
    if (version == null) {
      version = "?";
    }
    return version;
  }

  @SuppressWarnings("unused")
  private static final Logger logger = LoggerFactory.getLogger(Picoture.class);
}
