import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plain-Maven Android preparation step, run by exec-maven-plugin in generate-sources as a
 * single-file Java program (java AndroidPrep.java ...; no compilation step, no extra tools).
 *
 * <ol>
 *   <li>unpacks every AAR that maven-dependency-plugin copied to TARGET/aar-files into
 *       TARGET/aar/NAME/ (maven-dependency-plugin itself has no 'aar' unarchiver);
 *   <li>extracts each AAR's classes.jar and libs/*.jar into TARGET/classes, so they are on the
 *       compile and the test class path;
 *   <li>removes repeated definitions of the same attr across AARs (aapt 1 rejects a second
 *       enum/flag attr even when it is identical, e.g. support-compat 28 vs androidx core), and
 *       rewrites aapt2's short form {@code <id name="x"/>} in AAR values to {@code <item type="id">};
 *   <li>runs Debian's aapt: R.java for the app and for every AAR package (--extra-packages) into
 *       TARGET/generated-sources/r, and the binary resource APK TARGET/app.ap_;
 *   <li>writes TARGET/test-classes/com/android/tools/test_config.properties, the file the Android
 *       Gradle plugin would write, which Robolectric reads to find the manifest and resource APK.
 * </ol>
 *
 * <p>Usage: java AndroidPrep.java BASEDIR TARGET FRAMEWORK_RES_APK [EXTRA_R_PACKAGES a:b]
 *
 * <p>Layout read: BASEDIR/src/main/AndroidManifest.xml (named so: aapt -M insists),
 * BASEDIR/src/main/res, BASEDIR/src/main/assets (optional).
 */
public class AndroidPrep {
  private static final Pattern PACKAGE_ATTR = Pattern.compile("<manifest\\b[^>]*?\\spackage=\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    Path basedir = Path.of(args[0]).toAbsolutePath();
    Path target = Path.of(args[1]).toAbsolutePath();
    Path frameworkRes = Path.of(args[2]);
    String aapt = "aapt";

    Path manifest = basedir.resolve("src/main/AndroidManifest.xml");
    Path res = basedir.resolve("src/main/res");
    Path assets = basedir.resolve("src/main/assets");
    Path aarFiles = target.resolve("aar-files");
    Path aarDir = target.resolve("aar");
    Path gen = target.resolve("generated-sources/r");
    Path classes = target.resolve("classes");
    Path apk = target.resolve("app.ap_");
    Path testConfig = target.resolve("test-classes/com/android/tools/test_config.properties");

    if (!Files.isRegularFile(frameworkRes)) {
      throw new IllegalStateException(frameworkRes + " is missing: apt-get install android-framework-res aapt");
    }
    String appPackage = packageOf(manifest);

    deleteRecursively(aarDir);
    deleteRecursively(gen);
    Files.createDirectories(aarDir);
    Files.createDirectories(gen);
    Files.createDirectories(classes);
    Files.createDirectories(testConfig.getParent());

    List<Path> libResDirs = new ArrayList<>();
    List<Path> libAssetDirs = new ArrayList<>();
    Set<String> extraPackages = new LinkedHashSet<>();
    if (args.length > 3) {
      // R classes the app's own code imports under other packages
      extraPackages.addAll(List.of(args[3].split(":")));
    }
    List<Path> aars = new ArrayList<>();
    if (Files.isDirectory(aarFiles)) {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarFiles, "*.aar")) {
        ds.forEach(aars::add);
      }
    }
    aars.sort(null); // by file name: groupId.artifactId-version.aar
    Map<String, String> entryOwner = new HashMap<>();
    List<String> duplicates = new ArrayList<>();
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = aarDir.resolve(name);
      unzip(aar, dir);
      // a class in two AARs (support 28 vs androidx, e.g. androidx.versionedparcelable.*,
      // android.support.v4.os.ResultReceiver): the AAR that sorts first wins, as for resources
      for (Path jar : jarsOf(dir)) {
        extractClasses(jar, classes, name, entryOwner, duplicates);
      }
      if (isNonEmptyDir(dir.resolve("res"))) {
        libResDirs.add(dir.resolve("res"));
      }
      if (isNonEmptyDir(dir.resolve("assets"))) {
        libAssetDirs.add(dir.resolve("assets"));
      }
      Path libManifest = dir.resolve("AndroidManifest.xml");
      if (Files.isRegularFile(libManifest)) {
        String pkg = packageOf(libManifest);
        if (pkg != null && !pkg.equals(appPackage)) {
          extraPackages.add(pkg);
        }
      }
    }

    // aapt 1 allows an attr to be defined twice only with the same plain format; enum/flag attrs
    // (and differing formats) fail. Keep the first definition (app res first), drop the others.
    Set<String> seenAttrs = new HashSet<>();
    fixValues(res, seenAttrs, false);
    for (Path libRes : libResDirs) {
      fixValues(libRes, seenAttrs, true);
    }

    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-S", res.toString()));
    for (Path libRes : libResDirs) {
      cmd.add("-S");
      cmd.add(libRes.toString());
    }
    if (Files.isDirectory(assets)) {
      cmd.add("-A");
      cmd.add(assets.toString());
    }
    for (Path libAssets : libAssetDirs) {
      cmd.add("-A");
      cmd.add(libAssets.toString());
    }
    cmd.addAll(List.of("-I", frameworkRes.toString(),
        "--extra-packages", String.join(":", extraPackages),
        "-J", gen.toString(), "-F", apk.toString()));
    Process p;
    try {
      p = new ProcessBuilder(cmd).inheritIO().start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + aapt + ": apt-get install aapt", e);
    }
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd));
      System.exit(rc);
    }

    try (Writer w = Files.newBufferedWriter(testConfig)) {
      // java.util.Properties syntax: only backslashes need escaping in these values
      w.write("android_merged_manifest=" + esc(manifest) + "\n");
      w.write("android_merged_resources=" + esc(res) + "\n");
      w.write("android_merged_assets=" + esc(assets) + "\n");
      w.write("android_resource_apk=" + esc(apk) + "\n");
      w.write("android_custom_package=" + appPackage + "\n");
    }
    System.out.println("AndroidPrep: " + aars.size() + " AARs, " + libResDirs.size()
        + " resource dirs, R for " + appPackage + " + " + extraPackages.size() + " extra packages");
    if (!duplicates.isEmpty()) {
      System.out.println("AndroidPrep: " + duplicates.size() + " classes in more than one AAR,"
          + " e.g. " + duplicates.get(0));
    }
  }

  private static boolean isNonEmptyDir(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return false;
    }
    try (Stream<Path> s = Files.list(dir)) {
      return s.findAny().isPresent();
    }
  }

  private static String esc(Path p) {
    return p.toString().replace("\\", "\\\\");
  }

  private static String packageOf(Path manifest) throws IOException {
    Matcher m = PACKAGE_ATTR.matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  private static List<Path> jarsOf(Path aarDir) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(aarDir.resolve("classes.jar"))) {
      jars.add(aarDir.resolve("classes.jar"));
    }
    Path libs = aarDir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    return jars;
  }

  private static void extractClasses(Path jar, Path dest, String owner,
      Map<String, String> entryOwner, List<String> duplicates) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String entry = e.getName();
        if (e.isDirectory() || entry.equals("META-INF/MANIFEST.MF")) {
          continue;
        }
        String first = entryOwner.putIfAbsent(entry, owner);
        if (first != null) {
          if (!first.equals(owner) && entry.endsWith(".class")) {
            duplicates.add(entry + " (" + owner + ", kept " + first + ")");
          }
          continue;
        }
        Path out = dest.resolve(entry).normalize();
        if (!out.startsWith(dest)) {
          throw new IOException("bad zip entry " + entry + " in " + jar);
        }
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) {
          throw new IOException("bad zip entry " + e.getName() + " in " + zip);
        }
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Records attr definitions under resDir/values*; for an AAR (dedupe) strips the ones already
   * seen and rewrites <id> tags, so that aapt 1 accepts all resource dirs together. */
  private static void fixValues(Path resDir, Set<String> seen, boolean dedupe) throws Exception {
    if (!Files.isDirectory(resDir)) {
      return;
    }
    List<Path> files = new ArrayList<>();
    try (Stream<Path> s = Files.list(resDir)) {
      s.filter(d -> d.getFileName().toString().startsWith("values") && Files.isDirectory(d))
          .sorted()
          .forEach(d -> {
            try (Stream<Path> x = Files.list(d)) {
              x.filter(f -> f.toString().endsWith(".xml")).sorted().forEach(files::add);
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          });
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    for (Path f : files) {
      Document doc;
      try (InputStream in = Files.newInputStream(f)) {
        doc = dbf.newDocumentBuilder().parse(in);
      }
      Element root = doc.getDocumentElement();
      Set<String> definedHere = new HashSet<>();
      boolean changed = false;
      if (dedupe) {
        changed = rewriteIdTags(doc, root);
      }
      List<Element> attrs = new ArrayList<>();
      NodeList top = root.getChildNodes();
      for (int i = 0; i < top.getLength(); i++) {
        Node n = top.item(i);
        if (n instanceof Element) {
          Element el = (Element) n;
          if (el.getTagName().equals("attr")) {
            attrs.add(el);
          } else if (el.getTagName().equals("declare-styleable")) {
            NodeList kids = el.getElementsByTagName("attr");
            for (int k = 0; k < kids.getLength(); k++) {
              attrs.add((Element) kids.item(k));
            }
          }
        }
      }
      for (Element attr : attrs) {
        String name = attr.getAttribute("name");
        boolean isDefinition = attr.hasAttribute("format") || hasElementChild(attr);
        if (name.contains(":") || !isDefinition) {
          continue;
        }
        if (dedupe && seen.contains(name) && !definedHere.contains(name)) {
          if (attr.getParentNode() == root) {
            root.removeChild(attr);
          } else {
            attr.removeAttribute("format");
            while (attr.getFirstChild() != null) {
              attr.removeChild(attr.getFirstChild());
            }
          }
          changed = true;
        } else {
          seen.add(name);
          definedHere.add(name);
        }
      }
      if (changed) {
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
      }
    }
  }

  /** aapt2's short form {@code <id name="x"/>} is unknown to aapt 1: make it {@code <item type="id">}. */
  private static boolean rewriteIdTags(Document doc, Element root) {
    boolean changed = false;
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals("id")) {
        Element id = (Element) n;
        Element item = doc.createElement("item");
        item.setAttribute("type", "id");
        item.setAttribute("name", id.getAttribute("name"));
        while (id.getFirstChild() != null) {
          item.appendChild(id.getFirstChild());
        }
        root.replaceChild(item, id);
        n = item;
        changed = true;
      }
    }
    return changed;
  }

  private static boolean hasElementChild(Element e) {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        return true;
      }
    }
    return false;
  }

  private static void deleteRecursively(Path p) throws IOException {
    if (!Files.exists(p)) {
      return;
    }
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) {
        Files.delete(x);
      }
    }
  }
}
