/*
 * Generates, with JDK code and command-line tools, the Android inputs that a JVM test run needs.
 * main runs the steps in a fixed order because they share static state. frameworkAttrs and
 * androidAttrIds are loaded before any resource or manifest is touched. stageValues fills macros
 * and droppedFromStyleable while each resource directory is staged, expandMacros runs only after
 * every directory is staged, and readRTxt uses droppedFromStyleable after aapt has compiled the
 * staged tree. The Robolectric config then points at the merged manifest and compiled package by
 * absolute path, and the R classes are written from aapt's symbol table.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step (generate-sources), JDK only: what the Android Gradle plugin would do for this app.
 * Copies the app's sources less the excluded ones, unpacks the AARs onto the class paths, feeds their
 * and the app's resources to Debian's aapt (API 29), writes the R classes and Robolectric's
 * test_config.properties, makes the stand-in server's certificate and builds the native stand-ins.
 * Args: basedir, android-all jar, excluded sources (comma-separated, below src/main/java).
 */
public class PrepareAndroid {
    /**
     * Package used for the app's R class, for ${applicationId} in manifests, as the manifest
     * package when none is set, and as Robolectric's custom package.
     */
    static final String APP = "net.alvanix.app.wg.android";
    /**
     * Passed to aapt with -I when packaging, and dumped once to learn which android: attributes
     * the framework defines.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the API level of a trailing -vN qualifier: "values-v31" yields 31 and stageRes
     * skips it because it is above 29, while "drawable-v24" yields 24 and is staged.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    /**
     * base is the first argument, target is base/target, and out is target/android, which holds
     * the AAR lists read here and everything staged or produced by this step.
     */
    static Path base, target, out;
    /**
     * Attribute names, without the android: prefix, found in the framework package; android:
     * attributes outside this set are removed from styleables, styles and the merged manifest.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    /**
     * Attribute name to numeric id, read from android.R$attr in the android-all jar, used to put
     * dropped attributes back into styleable arrays with their real ids.
     */
    static Map<String, Integer> androidAttrIds = new HashMap<>();
    /** styleable name -> framework attrs dropped from it (put back into the R arrays). */
    static Map<String, Set<String>> droppedFromStyleable = new HashMap<>();
    /**
     * Macro name to its trimmed text, collected from every staged values file of the app and all
     * libraries; a later definition with the same name replaces an earlier one.
     */
    static Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = base.resolve("target");
        out = target.resolve("android");
        Set<String> excluded = new HashSet<>();
        // The third argument is optional; each entry is trimmed and blank ones are skipped, so
        // "a/B.kt, ,c/D.kt" excludes two files. Entries must use forward slashes, since
        // copySources compares them with a slash-separated relative path.
        if (args.length > 2) for (String s : args[2].split(",")) if (!s.isBlank()) excluded.add(s.trim());
        Path gen = target.resolve("generated-sources/android");
        // The generated tree is deleted first so a file that became excluded, or was removed from
        // src/main/java, doesn't survive from an earlier run.
        deleteTree(gen);
        copySources(base.resolve("src/main/java"), gen.resolve("main"), excluded);

        List<Path> mainAars = readList(out.resolve("aars-main.txt"));
        List<Path> testAars = new ArrayList<>(readList(out.resolve("aars-test.txt")));
        // An AAR listed for both main and test is treated as main only: its classes go to
        // target/classes and its resources are staged once.
        testAars.removeAll(mainAars);
        deleteTree(out.resolve("aars"));
        deleteTree(out.resolve("res"));
        // Must run before stageRes and mergeManifests, which both filter android: attributes
        // against frameworkAttrs.
        loadFrameworkAttrs(args[1]);

        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libraryRTxt = new LinkedHashMap<>();
        List<Path> libraryManifests = new ArrayList<>();
        for (Path aar : concat(mainAars, testAars)) {
            // Each AAR is unpacked into a directory named after its file without the .aar suffix,
            // and its staged resources later use the same name.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve("aars").resolve(name);
            unzip(aar, dir);
            Path classes = mainAars.contains(aar) ? target.resolve("classes") : target.resolve("test-classes");
            List<Path> jars = new ArrayList<>();
            // classes.jar and every jar under libs/ are unpacked into the same class directory; a
            // class present in several jars ends up as the last one written.
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            for (Path jar : jars) unzipClasses(jar, classes);
            // Test-only AARs contribute classes only: no manifest, resources or R class is taken
            // from them.
            if (!mainAars.contains(aar)) continue;
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) libraryManifests.add(manifest);
            Path res = dir.resolve("res");
            // A res directory with no regular file anywhere below it is not passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path staged = out.resolve("res").resolve(name);
                stageRes(res, staged);
                resDirs.add(staged);
            }
            Path rtxt = dir.resolve("R.txt");
            // Library symbols are keyed by the package in the AAR's manifest; an empty R.txt, or
            // one without a manifest, gives no library R class. If two AARs declare the same
            // package, the later R.txt replaces the earlier one.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(manifest)) {
                libraryRTxt.put(packageOf(manifest), rtxt);
            }
        }
        Path appRes = out.resolve("res").resolve("app");
        stageRes(base.resolve("src/main/res"), appRes);
        // The app's resources go first in the -S order; aapt gives precedence to the first
        // directory that defines a resource, so the app overrides its libraries.
        resDirs.add(0, appRes);
        // macros are defined in one library and used in others: expand them after staging all
        for (Path dir : resDirs) expandMacros(dir);

        Path manifest = out.resolve("AndroidManifest.xml");
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libraryManifests, manifest);

        Path apk = out.resolve("resources.ap_");
        Path rDir = out.resolve("r-txt");
        Path javaDir = out.resolve("r-java");
        deleteTree(rDir);
        deleteTree(javaDir);
        Files.createDirectories(rDir);
        Files.createDirectories(javaDir);
        // --auto-add-overlay lets later -S directories add resources the earlier ones lack instead
        // of failing; --output-text-symbols writes the R.txt that readRTxt parses below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "--output-text-symbols", rDir.toString(), "-J", javaDir.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
        run(cmd);

        // The symbol table covers the app and every library together, so every R class below takes
        // its ids from this one compiled package.
        Map<String, List<String[]>> symbols = readRTxt(rDir.resolve("R.txt"));
        Path rOut = gen.resolve("r");
        // The app's R gets every symbol (own is null) as final fields.
        writeR(APP, symbols, null, rOut, true);
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) {
            // A library sharing the app's package is skipped so the app's R.java isn't overwritten
            // with a filtered one.
            if (lib.getKey().equals(APP)) continue;
            Set<String> own = new HashSet<>();
            // Only the type and name of each library R.txt line are used, e.g. "int string title
            // 0x..." gives "string/title"; the values come from the merged table so they match the
            // compiled package. Lines with fewer than three tokens are ignored.
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] p = line.split(" ");
                if (p.length >= 3) own.add(p[1] + "/" + p[2]);
            }
            writeR(lib.getKey(), symbols, own, rOut, false);
        }

        // Robolectric looks for this file at com/android/tools on the test class path; it points
        // at the merged manifest and the packaged resources by absolute path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP + "\n");

        makeCertificate();
        buildNatives();
    }

    // ---- sources ----

    static void copySources(Path from, Path to, Set<String> excluded) throws IOException {
        // Walks the whole tree and copies only regular files, keeping their relative layout below
        // the destination.
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes on Windows become slashes so exclusion entries match on any
                // platform.
                String rel = from.relativize(p).toString().replace(File.separatorChar, '/');
                if (excluded.contains(rel)) continue;
                Path dest = to.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- resources ----

    static void loadFrameworkAttrs(String androidAll) throws Exception {
        // Error output is merged into the same stream so it is drained with the dump and can't
        // stall the process; only lines shaped like "spec resource 0x... android:attr/name:" add a
        // name.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\S+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        // Waited on only after the whole output has been read.
        p.waitFor();
        // A null parent keeps this tool's own class path out, so android.R$attr comes from the
        // given jar; its fields are static, hence getInt(null).
        try (URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (java.lang.reflect.Field f : loader.loadClass("android.R$attr").getFields()) {
                androidAttrIds.put(f.getName(), f.getInt(null));
            }
        }
    }

    static void stageRes(Path res, Path staged) throws Exception {
        // Returns quietly when the directory is missing, as when the app has no src/main/res.
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> dirs = Files.list(res)) {
            // Only subdirectories are staged; loose files directly under res are ignored.
            for (Path dir : dirs.filter(Files::isDirectory).collect(Collectors.toList())) {
                String name = dir.getFileName().toString();
                Matcher m = VERSION_QUALIFIER.matcher(name);
                if (m.find() && Integer.parseInt(m.group(1)) > 29) continue;
                // Navigation graphs are staged as xml, so "navigation-land" becomes "xml-land";
                // fixReferences rewrites @navigation/ references and writeR adds R.navigation back
                // for the app.
                if (name.startsWith("navigation")) name = "xml" + name.substring("navigation".length());
                Path destDir = staged.resolve(name);
                Files.createDirectories(destDir);
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.collect(Collectors.toList())) {
                        Path dest = destDir.resolve(f.getFileName());
                        // Non-XML files are copied as they are; XML under a values directory is
                        // rewritten by stageValues, any other XML by stageXml.
                        if (!f.toString().endsWith(".xml")) {
                            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                        } else if (name.startsWith("values")) {
                            stageValues(f, dest);
                        } else {
                            stageXml(f, dest, staged);
                        }
                    }
                }
            }
        }
    }

    static String fixReferences(String text) {
        // "@id/foo" becomes "@+id/foo" so aapt creates ids that are referenced but declared
        // nowhere; "@+id/" and "@android:id/" don't contain "@id/" and stay unchanged.
        return text.replace("@id/", "@+id/").replace("@navigation/", "@xml/");
    }

    static void stageXml(Path f, Path dest, Path staged) throws Exception {
        String text = fixReferences(Files.readString(f));
        // Files with no inline aapt:attr get only the reference rewrite and are never parsed.
        if (!text.contains("<aapt:attr")) {
            Files.writeString(dest, text);
            return;
        }
        // inline resources become drawable files of their own
        Document doc = parse(text);
        // The parser isn't namespace aware, so the tag is matched by its literal prefixed name;
        // the list is a copy, so removing elements from the document doesn't shift the loop.
        List<Element> inline = elements(doc.getElementsByTagName("aapt:attr"));
        int n = 0;
        for (Element attr : inline) {
            // The first element inside aapt:attr becomes the extracted drawable; an aapt:attr with
            // no element child throws here.
            Element child = firstElement(attr);
            Node parent = attr.getParentNode();
            // Names count per file: two inline blocks in "ic_logo.xml" give "ic_logo__inline0" and
            // "ic_logo__inline1".
            String fileName = f.getFileName().toString().replace(".xml", "") + "__inline" + (n++);
            Document extracted = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element copy = (Element) extracted.importNode(child, true);
            // Namespace declarations from the source root are copied so prefixes such as android:
            // stay bound in the new root; xmlns:aapt is left out.
            copyNamespaces(doc.getDocumentElement(), copy);
            extracted.appendChild(copy);
            // Extracted files always go to the unqualified drawable directory, whatever qualifier
            // the source directory had.
            Path dir = staged.resolve("drawable");
            Files.createDirectories(dir);
            // The aapt:attr's name attribute, such as android:drawable, becomes an attribute on
            // the parent that points at the extracted file, and the aapt:attr element is then
            // removed.
            write(extracted, dir.resolve(fileName + ".xml"));
            ((Element) parent).setAttribute(attr.getAttribute("name"), "@drawable/" + fileName);
            parent.removeChild(attr);
        }
        write(doc, dest);
    }

    static void copyNamespaces(Element from, Element to) {
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getName().startsWith("xmlns:") && !a.getName().equals("xmlns:aapt")) to.setAttribute(a.getName(), a.getValue());
        }
    }

    static void stageValues(Path f, Path dest) throws Exception {
        // Only direct children of the resources root are inspected; each kind below is rewritten
        // in place before the document is written out.
        Document doc = parse(fixReferences(Files.readString(f)));
        Element root = doc.getDocumentElement();
        for (Element e : elements(root.getChildNodes())) {
            String tag = e.getTagName();
            // Macro definitions are removed from the output and recorded globally for
            // expandMacros.
            if (tag.equals("macro")) {
                macros.put(e.getAttribute("name"), e.getTextContent().trim());
                root.removeChild(e);
            } else if (tag.equals("id")) {
                // An <id name="x"/> element is rewritten as <item type="id" name="x"/>.
                doc.renameNode(e, null, "item");
                e.setAttribute("type", "id");
            } else if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                // A dimen whose text ends in %, e.g. "50%", is rewritten as a fraction item.
                doc.renameNode(e, null, "item");
                e.setAttribute("type", "dimen");
                e.setAttribute("format", "fraction");
            } else if (tag.equals("declare-styleable")) {
                // Duplicate attr names within one styleable keep only their first occurrence.
                Set<String> seen = new HashSet<>();
                for (Element attr : elements(e.getChildNodes())) {
                    String name = attr.getAttribute("name");
                    if (!seen.add(name)) {
                        e.removeChild(attr);
                    } else if (name.startsWith("android:")) {
                        // A known framework attr is kept as a bare reference: its format and any
                        // enum or flag children are removed so it doesn't redefine the attribute.
                        attr.removeAttribute("format");
                        while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
                        String plain = name.substring("android:".length());
                        // A framework attr that the framework package lacks is removed and
                        // remembered under the styleable's name, so putBackDroppedAttrs can
                        // restore it into the compiled array with its android-all id.
                        if (!frameworkAttrs.contains(plain)) {
                            e.removeChild(attr);
                            droppedFromStyleable.computeIfAbsent(e.getAttribute("name"), k -> new TreeSet<>()).add(plain);
                        }
                    }
                }
            } else if (tag.equals("style")) {
                for (Element item : elements(e.getChildNodes())) {
                    String name = item.getAttribute("name");
                    // Style items naming an android: attribute unknown to the framework are
                    // removed; substring(8) strips the eight-character "android:" prefix.
                    if (name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))) e.removeChild(item);
                }
            }
        }
        write(doc, dest);
    }

    static void expandMacros(Path dir) throws IOException {
        // Does nothing when no macro was collected.
        if (macros.isEmpty()) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(f);
                // Only files that mention "macro/" are rewritten.
                if (!text.contains("macro/")) continue;
                // Up to five passes let a macro whose value uses another macro expand: @macro/a
                // defined as @macro/b, defined as @string/x, needs two. An unknown name is left as
                // its original reference, so such text keeps containing "macro/" and the loop ends
                // after the fifth pass.
                for (int i = 0; i < 5 && text.contains("macro/"); i++) {
                    // Both @macro/ and ?macro/ references match; quoteReplacement keeps $ and \ in
                    // a macro value literal.
                    Matcher m = Pattern.compile("[@?]macro/([A-Za-z0-9_.]+)").matcher(text);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                    m.appendTail(sb);
                    text = sb.toString();
                }
                Files.writeString(f, text);
            }
        }
    }

    // ---- manifest ----

    static void mergeManifests(Path app, List<Path> libraries, Path dest) throws Exception {
        // The app manifest is the base document; it must contain an application element or get(0)
        // throws.
        Document doc = parse(Files.readString(app));
        Element root = doc.getDocumentElement();
        Element application = elements(root.getElementsByTagName("application")).get(0);
        Set<String> permissions = new HashSet<>();
        Map<String, Element> components = new HashMap<>();
        // Permissions already in the app manifest, by android:name, so a library can't add a
        // duplicate.
        for (Element e : elements(root.getChildNodes())) {
            if (e.getTagName().equals("uses-permission")) permissions.add(e.getAttribute("android:name"));
        }
        // Every direct child of application is indexed by android:name, so library components can
        // be matched against it.
        for (Element e : elements(application.getChildNodes())) components.put(e.getAttribute("android:name"), e);
        for (Path lib : libraries) {
            Element libRoot = parse(Files.readString(lib)).getDocumentElement();
            for (Element e : elements(libRoot.getChildNodes())) {
                // A new permission is inserted before application so permissions stay ahead of it
                // in the output.
                if (e.getTagName().equals("uses-permission") && permissions.add(e.getAttribute("android:name"))) {
                    root.insertBefore(doc.importNode(e, true), application);
                }
            }
            // Only children of each library's application element are merged; attributes on that
            // element itself are not.
            for (Element libApp : elements(libRoot.getElementsByTagName("application"))) {
                for (Element e : elements(libApp.getChildNodes())) {
                    String name = e.getAttribute("android:name");
                    Element existing = components.get(name);
                    // A library component already present, from the app or an earlier library,
                    // adds its children to that one element; otherwise the copy is registered so
                    // further libraries merge into it.
                    if (existing != null) {
                        // same component (androidx.startup's provider): merge its meta-data
                        for (Element meta : elements(e.getChildNodes())) existing.appendChild(doc.importNode(meta, true));
                    } else {
                        Element copy = (Element) doc.importNode(e, true);
                        application.appendChild(copy);
                        components.put(name, copy);
                    }
                }
            }
        }
        // The elements are collected before the loop, so removing one marked tools:node="remove"
        // doesn't disturb the iteration.
        for (Element e : elements(root.getElementsByTagName("*"))) {
            if ("remove".equals(e.getAttribute("tools:node"))) {
                e.getParentNode().removeChild(e);
                continue;
            }
            for (Attr a : attributes(e)) {
                // ${applicationId} is replaced in every attribute value that is kept.
                String value = a.getValue().replace("${applicationId}", APP);
                // tools: attributes and the xmlns:tools declaration are dropped, as are android:
                // attributes unknown to the framework package, so aapt can compile the manifest.
                if (a.getName().startsWith("tools:") || a.getName().equals("xmlns:tools")) e.removeAttribute(a.getName());
                else if (a.getName().startsWith("android:") && !frameworkAttrs.contains(a.getName().substring(8))) e.removeAttribute(a.getName());
                else a.setValue(value);
            }
        }
        // package is set to the app's package only when the app manifest declares none.
        if (!root.hasAttribute("package")) root.setAttribute("package", APP);
        Files.createDirectories(dest.getParent());
        write(doc, dest);
    }

    // ---- R ----

    static Map<String, List<String[]>> readRTxt(Path rtxt) throws IOException {
        // type -> [kind, name, value]
        Map<String, List<String[]>> byType = new TreeMap<>();
        // A line such as "int[] styleable Foo { 0x10, 0x20 }" splits into at most four parts,
        // keeping the whole array body in the last; the TreeMap orders R's nested classes by type
        // name.
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            byType.computeIfAbsent(p[1], k -> new ArrayList<>()).add(new String[]{p[0], p[2], p[3]});
        }
        // Styleable arrays are patched here, before any R class is written from them.
        putBackDroppedAttrs(byType.get("styleable"));
        return byType;
    }

    /** Puts framework attrs that aapt 29 doesn't know back into the styleable arrays (sorted), re-indexing. */
    static void putBackDroppedAttrs(List<String[]> styleables) {
        // Nothing to do when the table has no styleable type.
        if (styleables == null) return;
        List<String[]> added = new ArrayList<>();
        // Iterates a copy because index fields are removed from styleables inside the loop.
        for (String[] s : new ArrayList<>(styleables)) {
            if (!s[0].equals("int[]")) continue;
            Set<String> dropped = droppedFromStyleable.get(s[1]);
            if (dropped == null) continue;
            // Braces and spaces are stripped and each id decoded as hex, so "{ 0x10, 0x20 }" gives
            // 16 and 32; an empty array gives no ids.
            String body = s[2].replaceAll("[{}\\s]", "");
            List<Long> ids = new ArrayList<>();
            for (String v : body.isEmpty() ? new String[0] : body.split(",")) ids.add(Long.decode(v));
            // index names in the order of the current ids
            String[] indexNames = new String[ids.size()];
            // Rebuilds the index-to-name map from the "Foo_attr" int fields; the first name seen
            // for an index wins and an index outside the array is ignored.
            for (String[] t : styleables) {
                if (!t[0].equals("int") || !t[1].startsWith(s[1] + "_")) continue;
                int index = Integer.parseInt(t[2].trim());
                if (index < indexNames.length && indexNames[index] == null) indexNames[index] = t[1];
            }
            Map<Long, String> nameOf = new HashMap<>();
            for (int i = 0; i < ids.size(); i++) nameOf.put(ids.get(i), indexNames[i]);
            for (String attr : dropped) {
                Integer id = androidAttrIds.get(attr);
                // An attr with no id in android.R$attr stays dropped.
                if (id == null) continue;
                ids.add((long) id);
                nameOf.put((long) id, s[1] + "_android_" + attr);
            }
            // Worked example: Foo with ids 0x20 (Foo_a) and 0x30 (Foo_b) plus a dropped attr x
            // with id 0x10 sorts to 0x10, 0x20, 0x30, so Foo_android_x gets index 0, Foo_a 1 and
            // Foo_b 2.
            Collections.sort(ids);
            s[2] = "{ " + ids.stream().map(v -> String.format("0x%08x", v)).collect(Collectors.joining(", ")) + " }";
            // Old index fields are removed and re-added with their new positions; the additions
            // are collected separately and appended after the loop.
            styleables.removeIf(t -> t[0].equals("int") && nameOf.containsValue(t[1]) && t[1].startsWith(s[1] + "_"));
            for (int i = 0; i < ids.size(); i++) {
                String n = nameOf.get(ids.get(i));
                if (n != null) added.add(new String[]{"int", n, String.valueOf(i)});
            }
        }
        styleables.addAll(added);
    }

    static void writeR(String pkg, Map<String, List<String[]>> symbols, Set<String> own, Path outDir, boolean isFinal) throws IOException {
        // Builds the source text in memory and writes it only if at least one field was kept.
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // The app's R uses constants; library R classes get non-final static fields.
        String mod = isFinal ? "public static final " : "public static ";
        boolean any = false;
        for (Map.Entry<String, List<String[]>> type : symbols.entrySet()) {
            StringBuilder fields = new StringBuilder();
            for (String[] s : type.getValue()) {
                // With own set, a symbol is kept only if the library's R.txt names it, or if it is
                // a styleable index field whose styleable the library owns.
                if (own != null && !own.contains(type.getKey() + "/" + s[1])
                        && !(type.getKey().equals("styleable") && ownsStyleableIndex(own, s[1]))) continue;
                // An int[] value gets "new int[]" in front of the "{ ... }" body from R.txt.
                fields.append("    ").append(mod).append(s[0]).append(' ').append(s[1]).append(" = ")
                        .append(s[0].equals("int[]") ? "new int[]" + s[2] : s[2]).append(";\n");
            }
            // Types with no kept fields produce no nested class.
            if (fields.length() == 0) continue;
            any = true;
            sb.append("  public static final class ").append(type.getKey()).append(" {\n").append(fields).append("  }\n");
            // Only the app's R repeats the xml fields as R.navigation, with identical values.
            if (type.getKey().equals("xml") && own == null) {
                // res/navigation was compiled as xml: R.navigation again
                sb.append("  public static final class navigation {\n").append(fields).append("  }\n");
            }
        }
        // No R.java is written for a package with no kept symbols.
        if (!any) return;
        sb.append("}\n");
        // The file goes under the package path, e.g. package a.b gives a/b/R.java.
        Path file = outDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    static boolean ownsStyleableIndex(Set<String> own, String field) {
        // Tries each prefix before an underscore: "Foo_Bar_attr" checks styleable/Foo, then
        // styleable/Foo_Bar, so styleable names containing underscores are found; a leading
        // underscore is never a split point.
        for (int i = field.indexOf('_'); i > 0; i = field.indexOf('_', i + 1)) {
            if (own.contains("styleable/" + field.substring(0, i))) return true;
        }
        return false;
    }

    // ---- certificate and natives ----

    static void makeCertificate() throws Exception {
        Path dir = target.resolve("stub-tls");
        Path keystore = dir.resolve("keystore.p12");
        // An existing keystore is kept, so the key pair survives builds until target is cleaned.
        if (Files.exists(keystore)) return;
        Files.createDirectories(dir);
        run(List.of("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit"));
        Path cert = dir.resolve("standin.crt");
        // The certificate is exported and imported on its own into a separate truststore, so a
        // client can trust it without holding the private key.
        run(List.of("keytool", "-exportcert", "-alias", "standin", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-file", cert.toString()));
        run(List.of("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", dir.resolve("truststore.p12").toString(), "-storepass", "changeit"));
    }

    static void buildNatives() throws Exception {
        Path script = base.resolve("stubs/native/build.sh");
        // The native build is optional and receives target/native as its argument.
        if (Files.exists(script)) run(List.of("bash", script.toString(), target.resolve("native").toString()));
    }

    // ---- helpers ----

    static void run(List<String> cmd) throws Exception {
        // Output goes straight to the build's console; a nonzero exit aborts the whole step with
        // the command line in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static List<Path> readList(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        if (text.isEmpty()) return List.of();
        // Entries are split on the platform path separator (':' on Unix, ';' on Windows); a
        // missing or blank file gives an empty list.
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static List<Path> concat(List<Path> a, List<Path> b) {
        List<Path> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static String packageOf(Path manifest) throws Exception {
        return parse(Files.readString(manifest)).getDocumentElement().getAttribute("package");
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path dest = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target directory are skipped, as are
                // directory entries, since parents are created per file.
                if (!dest.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // && binds tighter than ||, so only .SF, .RSA and .MF files under META-INF are
                // skipped, along with module-info.class and directories; other META-INF files are
                // copied.
                if (e.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/")
                        && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".MF"))) continue;
                Path dest = dir.resolve(name).normalize();
                if (!dest.startsWith(dir)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reversing the walk order puts children before their parents, so each directory is
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static Document parse(String text) throws Exception {
        // Default factory, not namespace aware: prefixed names such as android:name are matched
        // literally throughout.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    static void write(Document doc, Path dest) throws Exception {
        // No indentation is requested, so whitespace in the output comes only from the source
        // text.
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream os = Files.newOutputStream(dest)) {
            t.transform(new DOMSource(doc), new StreamResult(os));
        }
    }

    static List<Element> elements(NodeList nodes) {
        List<Element> list = new ArrayList<>();
        // Keeps only element nodes, dropping text and comments, and returns a list independent of
        // the live NodeList.
        for (int i = 0; i < nodes.getLength(); i++) if (nodes.item(i) instanceof Element) list.add((Element) nodes.item(i));
        return list;
    }

    static Element firstElement(Node node) {
        // Throws when the node has no element child.
        return elements(node.getChildNodes()).get(0);
    }

    static List<Attr> attributes(Element e) {
        List<Attr> list = new ArrayList<>();
        NamedNodeMap m = e.getAttributes();
        // A snapshot, so mergeManifests can remove attributes while looping over it.
        for (int i = 0; i < m.getLength(); i++) list.add((Attr) m.item(i));
        return list;
    }
}
