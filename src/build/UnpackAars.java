import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path, so the classes.jar inside each AAR in the folder
 * args[0] is extracted into the class folder args[1].
 */
public class UnpackAars {
	public static void main(String[] args) throws IOException {
		Path out = Path.of(args[1]);
		try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[0]), "*.aar")) {
			for (Path aar : aars) {
				try (ZipFile zip = new ZipFile(aar.toFile())) {
					ZipEntry classes = zip.getEntry("classes.jar");
					if (classes == null) {
						continue;
					}
					try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
						for (ZipEntry e = jar.getNextEntry(); e != null; e = jar.getNextEntry()) {
							if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
								continue;
							}
							Path target = out.resolve(e.getName());
							Files.createDirectories(target.getParent());
							Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		}
	}
}
