/*
 * Integration tests that start Picoture inside this JVM on a free port and drive its HTTP
 * endpoints with generated PNG, JPEG and PDF bodies and a bundled WebP file. start runs once
 * before all tests and sets base, which every post helper builds on, so each test relies on it.
 * /picture answers are unpacked by jpeg and /pictures answers by pictures, whose binary body holds
 * two images and the preview size. assertColor then samples pixels with a tolerance. One test
 * instead launches separate JVMs to check command-line exit codes and messages.
 */
package com.bravibex.picoture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs after package, against the jar: starts the program through its main and talks HTTP to it. */
class PicotureIT {

    /**
     * Shared by all tests, since an HttpClient can send any number of requests.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Root URL of the running program, set by start and prefixed to every request path.
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Port 0 makes the operating system pick a free port. The try closes the socket so the
        // program can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The 200x150 limits set here are the bounds the /picture tests expect. Since start
        // carries on after this call, main returns while the server keeps running.
        Picoture.main(new String[] {"--port", "" + port, "--width", "200", "--height", "150", "--quality", "0.9"});
        base = "http://127.0.0.1:" + port;
    }

    private static HttpResponse<byte[]> post(String path, String contentType, byte[] body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Sends PNG because PNG keeps the alpha channel, which the transparent test pictures need.
     */
    private static HttpResponse<byte[]> post(String path, BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return post(path, "image/png", out.toByteArray());
    }

    private static BufferedImage read(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** A picture filled with one colour, with a band of another across its middle half. */
    private static BufferedImage picture(int w, int h, int type, Color fill, Color middle) {
        BufferedImage image = new BufferedImage(w, h, type);
        Graphics2D g = image.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(middle);
        // The band crosses the long side's middle half. For 100x2000 it covers rows 500 to 1499;
        // for 2000x100 it covers columns 500 to 1499.
        if (w < h) {
            g.fillRect(0, h / 4, w, h / 2);
        } else {
            g.fillRect(w / 4, 0, w / 2, h);
        }
        g.dispose();
        return image;
    }

    private static void assertColor(Color expected, BufferedImage image, int x, int y) {
        Color actual = new Color(image.getRGB(x, y));
        // A tolerance below 40 per channel absorbs JPEG loss and resampling blur. Alpha is ignored
        // because new Color(int) reads only RGB.
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) < 40
                && Math.abs(expected.getGreen() - actual.getGreen()) < 40
                && Math.abs(expected.getBlue() - actual.getBlue()) < 40,
            "expected " + expected + " at " + x + "," + y + " but was " + actual);
    }

    /** The one JPEG of a /picture answer. */
    private static BufferedImage jpeg(HttpResponse<byte[]> response) throws Exception {
        assertEquals(200, response.statusCode());
        assertEquals("image/jpeg", response.headers().firstValue("Content-Type").orElse(""));
        return read(response.body());
    }

    /** The thumbnail and the preview of a /pictures answer, checked against the layout it declares. */
    private static BufferedImage[] pictures(HttpResponse<byte[]> response) throws Exception {
        assertEquals(200, response.statusCode());
        assertEquals("application/octet-stream", response.headers().firstValue("Content-Type").orElse(""));
        // Body layout, read big-endian as ByteBuffer does by default: thumbnail length, thumbnail
        // bytes, the packed preview size, then preview bytes to the end.
        ByteBuffer body = ByteBuffer.wrap(response.body());
        byte[] thumbnail = new byte[body.getInt()];
        body.get(thumbnail);
        int encoded = body.getInt();
        byte[] preview = new byte[body.remaining()];
        body.get(preview);
        BufferedImage[] images = {read(thumbnail), read(preview)};
        int w = 0;
        int h = 0;
        // Width sits on the odd bits and height on the even bits, 15 bits each. Example: encoded
        // 11 (binary 1011) gives w = 3 and h = 1.
        for (int i = 0; i < 15; i++) {
            w |= ((encoded >> (2 * i + 1)) & 1) << i;
            h |= ((encoded >> (2 * i)) & 1) << i;
        }
        assertEquals(images[1].getWidth(), w);
        assertEquals(images[1].getHeight(), h);
        return images;
    }

    private static byte[] pdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage(PDRectangle.LETTER);
            document.addPage(first);
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                content.setNonStrokingColor(Color.BLUE);
                // 612x792 points is the whole Letter page, so the first page is solid blue. The A6
                // page added next stays blank, which lets the tests show that only the first page
                // is used.
                content.addRect(0, 0, 612, 792);
                content.fill();
            }
            document.addPage(new PDPage(PDRectangle.A6));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void optionsAreCheckedAndVersionIsPrinted() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[][] runs = {{"--version"}, {"--width", "801"}};
        int[] codes = {0, 1};
        String[] outputs = {"Picoture 1.2.0", "argument --width: invalid choice"};
        for (int i = 0; i < runs.length; i++) {
            // A separate JVM is used so the exit code and the printed output of main can be
            // observed.
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Picoture.class.getName());
            builder.command().addAll(List.of(runs[i]));
            Process process = builder.redirectErrorStream(true).start();
            // The output is read to the end before waitFor, so the child never blocks on a full
            // pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(codes[i], process.waitFor(), output);
            assertTrue(output.contains(outputs[i]), output);
        }
    }

    @Test
    void versionIsThePackagedOne() throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/version")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals("Picoture 1.2.0", response.body());
    }

    @Test
    void picturesAnswersThumbnailAndPreviewOnWhite() throws Exception {
        BufferedImage transparent = picture(1600, 1200, BufferedImage.TYPE_INT_ARGB, new Color(0, 0, 0, 0), Color.RED);
        BufferedImage[] images = pictures(post("/pictures", transparent));
        // Default thumbnail at 4:3.
        assertEquals(96, images[0].getWidth());
        assertEquals(72, images[0].getHeight());
        // about the default area of 640000 pixels, at the picture's ratio
        assertEquals(924, images[1].getWidth());
        // The square root of 640000 × 4/3 is about 923.8, which gives 924; then 924 × 3/4 = 693.
        assertEquals(693, images[1].getHeight());
        for (BufferedImage image : images) {
            // Pixel (1,1) lies in the transparent fill, so white here shows transparency is laid
            // onto white.
            assertColor(Color.WHITE, image, 1, 1);
            assertColor(Color.RED, image, image.getWidth() / 2, image.getHeight() / 2);
        }

        images = pictures(post("/pictures?pArea=4000000&tWidth=500&tHeight=16", transparent));
        // tHeight=16 binds first: 16 × 4/3 ≈ 21.3 gives 21. The requested area of 4,000,000
        // exceeds 1600 × 1200 = 1,920,000.
        assertEquals(21, images[0].getWidth());
        assertEquals(1600, images[1].getWidth()); // never upscaled
    }

    @Test
    void picturesCutsToCentredFiveToOne() throws Exception {
        BufferedImage tall = picture(100, 2000, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN);
        // The centred 100x500 cut (5:1) at an area of 40000 gives a width of √(40000/5) ≈ 89.4, so
        // 89, and a height of 89 × 5 = 445.
        BufferedImage preview = pictures(post("/pictures?pArea=40000", tall))[1];
        assertEquals(89, preview.getWidth());
        assertEquals(445, preview.getHeight());
        // The centred cut lies inside the green band, so green is expected at the top and bottom
        // edges alike.
        assertColor(Color.GREEN, preview, 44, 2);
        assertColor(Color.GREEN, preview, 44, 443);

        BufferedImage wide = picture(2000, 100, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN);
        preview = pictures(post("/pictures?pArea=40000", wide))[1];
        assertEquals(445, preview.getWidth());
        assertColor(Color.GREEN, preview, 2, 44);
    }

    @Test
    void picturesHonoursExifOrientation() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture(400, 300, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // an APP1 segment whose one EXIF entry says: orientation 6, turn 90 degrees clockwise
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream turned = new ByteArrayOutputStream();
        // Inserts the APP1 segment right after the two-byte JPEG start marker, ahead of the
        // encoder's own segments.
        turned.write(plain, 0, 2);
        turned.write(exif);
        turned.write(plain, 2, plain.length - 2);
        BufferedImage preview = pictures(post("/pictures", "image/jpeg", turned.toByteArray()))[1];
        // The stored 400x300 landscape must come back taller than wide once the orientation is
        // applied.
        assertTrue(preview.getHeight() > preview.getWidth(), preview.getWidth() + "x" + preview.getHeight());
    }

    @Test
    void picturesRejectsParametersOutOfRange() throws Exception {
        BufferedImage image = picture(100, 100, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN);
        // 39999 sits one below the 40000 area accepted in picturesCutsToCentredFiveToOne. A
        // non-numeric tWidth must name the parameter in the error body.
        String[][] cases = {{"pArea=39999", "PREVIEW_AREA_NOT_IN_RANGE"}, {"quality=1.1", "QUALITY_NOT_IN_RANGE"},
            {"tWidth=abc", "tWidth"}};
        for (String[] c : cases) {
            HttpResponse<byte[]> response = post("/pictures?" + c[0], image);
            assertEquals(400, response.statusCode(), c[0]);
            assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains(c[1]), c[0]);
        }
    }

    @Test
    void pictureFitsTheLimitsOnWhite() throws Exception {
        BufferedImage image = jpeg(post("/picture",
            picture(800, 300, BufferedImage.TYPE_INT_ARGB, new Color(0, 0, 0, 0), Color.RED)));
        // 800x300 scaled by 200/800 = 0.25 gives 200x75. The red band, columns 200 to 599, maps to
        // 50 to 149, so the centre (100,37) is red.
        assertEquals(200, image.getWidth());
        assertEquals(75, image.getHeight());
        assertColor(Color.WHITE, image, 1, 1);
        assertColor(Color.RED, image, 100, 37);

        image = jpeg(post("/picture", picture(120, 40, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN)));
        assertEquals(120, image.getWidth()); // already inside: kept
        assertEquals(40, image.getHeight());
    }

    @Test
    void pictureKeepsCentredEightToOneBand() throws Exception {
        BufferedImage tall = jpeg(post("/picture",
            picture(100, 2000, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN)));
        assertEquals(25, tall.getWidth()); // an eighth of --width 200
        assertEquals(150, tall.getHeight());
        // Green near both ends shows the kept rows come from the middle of the tall picture.
        assertColor(Color.GREEN, tall, 12, 1);
        assertColor(Color.GREEN, tall, 12, 148);

        BufferedImage wide = jpeg(post("/picture",
            picture(2000, 100, BufferedImage.TYPE_INT_RGB, Color.BLUE, Color.GREEN)));
        assertEquals(200, wide.getWidth());
        // 150/8 = 18.75, which comes out as 18.
        assertEquals(18, wide.getHeight()); // an eighth of --height 150
        assertColor(Color.GREEN, wide, 1, 9);
    }

    @Test
    void pdfFirstPageIsRendered() throws Exception {
        byte[] pdf = pdf();
        // 612x792 points: 1275x1650 pixels at 150 DPI, of which a preview of about 640000 pixels
        BufferedImage preview = pictures(post("/pictures", "application/pdf", pdf))[1];
        // Width about 703 at the page's 1275:1650 ratio; the height follows as 909.
        assertEquals(703, preview.getWidth());
        assertEquals(909, preview.getHeight());
        assertColor(Color.BLUE, preview, 350, 450);

        // 612x792 pixels at 72 DPI, inside 200x150
        BufferedImage image = jpeg(post("/picture", "application/pdf", pdf));
        // Scaled by 150/792: 612 × 150/792 ≈ 115.9, which gives 116.
        assertEquals(116, image.getWidth());
        assertEquals(150, image.getHeight());
        assertColor(Color.BLUE, image, 58, 75);
    }

    @Test
    void webpIsReadThroughThePlugins() throws Exception {
        // Test resource on the class path; the checks below expect it to yield a 24-pixel-wide
        // picture.
        byte[] webp = PicotureIT.class.getResourceAsStream("/tiny.webp").readAllBytes();
        BufferedImage image = jpeg(post("/picture", "image/webp", webp));
        assertEquals(24, image.getWidth());
        assertColor(Color.BLUE, image, 12, 8);
        // The thumbnail is also 24 wide, so the /pictures path reads WebP as well.
        assertEquals(24, pictures(post("/pictures", "image/webp", webp))[0].getWidth());
    }

    @Test
    void unreadableBodiesAreRefused() throws Exception {
        byte[] text = "no picture".getBytes(StandardCharsets.UTF_8);
        byte[] brokenPdf = "%PDF-1.4 no more".getBytes(StandardCharsets.UTF_8);
        for (String path : new String[] {"/pictures", "/picture"}) {
            // 415 for bytes that are not a picture at all, 422 for a body that starts as a PDF but
            // cannot be parsed. Both endpoints must give the same codes.
            assertEquals(415, post(path, "image/png", text).statusCode(), path);
            assertEquals(422, post(path, "application/pdf", brokenPdf).statusCode(), path);
        }
    }
}
