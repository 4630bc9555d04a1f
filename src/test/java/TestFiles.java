import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * Test data: the sample album with real image files beside it, and command-line runs.
 */
class TestFiles {
    static final String[] NAMES = { "loose", "b1", "b2", "b3", "t1", "t2", "t3" };

    // Copies a test resource into dir under the same name.
    static File resource(String name, File dir) throws Exception {
        File f = new File(dir, name);
        try (InputStream in = TestFiles.class.getResourceAsStream("/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    // The sample album in dir, with an 80x60 image, a 40x30 thumbnail and a raw file for each photo.
    static File album(File dir) throws Exception {
        for (String sub : new String[] { "img", "thumb", "raw" }) {
            new File(dir, sub).mkdirs();
            for (String name : NAMES) {
                int w = sub.equals("thumb") ? 40 : 80;
                ImageIO.write(new BufferedImage(w, w * 3 / 4, BufferedImage.TYPE_INT_RGB),
                    "jpg", new File(dir, sub + "/" + name + ".jpg"));
            }
        }
        return resource("album.pmd", dir);
    }

    // Runs a program's main as the README does, in its own JVM; gives exit code, output, errors.
    static String[] run(String mainClass, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        File err = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        int code = p.waitFor();
        return new String[] { "" + code, out.toString(), Files.readString(err.toPath()) };
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }
}
