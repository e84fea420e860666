/*
 * Android library support for plain Maven (no AGP, no Android SDK), run by gmavenplus in generate-sources
 * (adapted from the worked example in shared/build-spike). It:
 *  1. unpacks every <type>aar</type> dependency under target/android/aar/ and swaps the artifact's file for the
 *     AAR's classes.jar (+ libs/*.jar), with an artifact handler that puts it on the classpath -- so
 *     kotlin-maven-plugin, javac and surefire all see AAR classes through the ordinary project classpath;
 *  2. makes the AAR resources digestible for Debian's aapt (Android 10): expands <macro>, rewrites <id name>,
 *     drops format= on android: attrs in styleables, fraction <dimen>, forward @id refs;
 *  3. builds a "framework supplement" apk holding the public framework resources newer than the
 *     Debian framework-res (API 29), with their real ids taken from android-all's android.R;
 *  4. merges the manifest (library + <activity> entries of all Android deps), runs aapt once over
 *     library res + all AAR res into target/android/resources.ap_ and R.txt;
 *  5. writes R classes (library package: every symbol; each AAR package: the symbols of its own R.txt;
 *     values from the final table, fields non-final) and compiles them with the in-process javac into
 *     target/classes (test-only AARs into target/test-classes);
 *  6. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
 * Properties: android.manifest, android.res (the library's manifest and res folder), android.aapt (aapt),
 *             android.frameworkRes (/usr/share/android-framework-res/framework-res.apk), android.minSdk (23),
 *             android.targetSdk (35).
 */
import java.lang.reflect.Modifier
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.Artifact
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource

final String SCRIPT_VERSION = '1'
final String ANDROID_NS = 'http://schemas.android.com/apk/res/android'
final String TOOLS_NS = 'http://schemas.android.com/tools'

def p = project
def prop = { String k, String d -> session.userProperties.getProperty(k) ?: p.properties.getProperty(k) ?: d }
File manifestSrc = new File(prop('android.manifest', 'src/main/AndroidManifest.xml'))
File ownRes = new File(prop('android.res', 'src/main/res'))
long t0 = System.currentTimeMillis()
File target = new File(p.build.directory)
File work = new File(target, 'android')
work.mkdirs()

String aapt = prop('android.aapt', 'aapt')
File fwRes = new File(prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk'))
String minSdk = prop('android.minSdk', '23')
String targetSdk = prop('android.targetSdk', '35')
if (!fwRes.isFile()) throw new IllegalStateException("android: ${fwRes} missing -- apt-get install aapt android-framework-res")

def run = { List<String> cmd, File logFile ->
    def pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile)
    int rc = pb.start().waitFor()
    if (rc != 0) {
        def msg = logFile.readLines().findAll { !it.contains('ResourceType W') && it.trim() }.take(60).join('\n')
        throw new IllegalStateException("android: '${cmd[0..1].join(' ')}' failed (rc=${rc}), see ${logFile}:\n${msg}")
    }
}
def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
        }
    }
}
def manifestPackage = { File m -> def mm = (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/); mm.find() ? mm.group(1) : null }

// ---------------------------------------------------------------- 1. AARs onto the classpath
def handler = new DefaultArtifactHandler('aar')
handler.setExtension('aar'); handler.setLanguage('java'); handler.setAddedToClasspath(true)
File aarRoot = new File(work, 'aar')
class Lib { String id; File dir; String pkg; File res; File assets; File rtxt; File manifest; boolean test }
List<Lib> libs = []
List<Artifact> extraJars = []
def aars = p.artifacts.findAll { it.type == 'aar' }
String key = SCRIPT_VERSION + '\n' + aars.collect { "${it.file}:${it.file.length()}:${it.file.lastModified()}" }.join('\n')
File keyFile = new File(aarRoot, '.key')
boolean fresh = !(keyFile.isFile() && keyFile.getText('UTF-8') == key)
if (fresh) { aarRoot.deleteDir(); aarRoot.mkdirs() }
for (Artifact a : aars) {
    String id = "${a.groupId}-${a.artifactId}-${a.baseVersion}" + (a.classifier ? "-${a.classifier}" : '')
    File dir = new File(aarRoot, id)
    if (fresh) unzip(a.file, dir)
    File classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) new ZipOutputStream(new FileOutputStream(classes)).close()
    a.setFile(classes)
    a.setArtifactHandler(handler)
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { File j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version, a.scope, 'jar', null, handler)
        x.setFile(j); x.setResolved(true); extraJars << x
    }
    File man = new File(dir, 'AndroidManifest.xml')
    File res = new File(dir, 'res')
    libs << new Lib(id: id, dir: dir, pkg: man.isFile() ? manifestPackage(man) : null,
            res: (res.isDirectory() && res.list().length > 0) ? res : null,
            assets: new File(dir, 'assets').isDirectory() ? new File(dir, 'assets') : null,
            rtxt: new File(dir, 'R.txt').isFile() ? new File(dir, 'R.txt') : null,
            manifest: man.isFile() ? man : null, test: a.scope == 'test')
}
if (extraJars) p.setResolvedArtifacts(new LinkedHashSet<Artifact>(p.artifacts + extraJars))
long t1 = System.currentTimeMillis()
// ---------------------------------------------------------------- 2. aapt2-only syntax -> aapt (v1) syntax
if (fresh) {
    def aarRes = libs.findAll { it.res && it.dir.path.startsWith(aarRoot.path) }
    Map<String, String> macros = [:]
    aarRes.each { l -> l.res.eachDirMatch(~/values.*/) { d -> d.eachFileMatch(~/.*\.xml/) { f ->
        (f.getText('UTF-8') =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { all, n, v -> macros[n] = v.trim() } } } }
    def expand
    expand = { String s, int depth -> depth > 10 ? s : s.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n ->
        if (!macros.containsKey(n)) throw new IllegalStateException("android: unknown macro ${n}")
        java.util.regex.Matcher.quoteReplacement(expand(macros[n], depth + 1)) } }
    aarRes.each { l -> l.res.eachDir { d -> d.eachFileMatch(~/.*\.xml/) { f ->
        String s = f.getText('UTF-8'), o = s
        boolean values = d.name.startsWith('values')
        if (values) {
            s = s.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
            s = s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            s = s.replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            s = s.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
            s = s.replaceAll(/<attr name="(android:[^"]+)" format="[^"]*"/, '<attr name="$1"')
            s = s.replaceAll(/<dimen name="([^"]+)">\s*(-?[0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
        } else {
            s = s.replace('="@id/', '="@+id/')
        }
        if (s.contains('@macro/')) s = expand(s, 0)
        if (s != o) f.write(s, 'UTF-8')
    } } }
    keyFile.write(key, 'UTF-8')
}

long t2 = System.currentTimeMillis()
// ---------------------------------------------------------------- 3. framework supplement (API 30+ public resources)
File androidAll = p.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }?.file
if (!androidAll) throw new IllegalStateException('android: org.robolectric:android-all must be a (provided) dependency')
// shared by all modules of the build (depends only on android-all and framework-res): <root>/target/android-fw-supplement
String rootDir = System.getProperty('maven.multiModuleProjectDirectory') ?: session.executionRootDirectory
File suppHome = new File(prop('android.fwSupplementDir', new File(rootDir, 'target/android-fw-supplement').path))
String suppKey = "${SCRIPT_VERSION}\n${androidAll}\n${fwRes}:${fwRes.length()}"
String suppName = 'fw-' + Integer.toHexString(suppKey.hashCode())
File supp = new File(suppHome, suppName + '.apk')
if (!supp.isFile()) {
    File suppDir = new File(suppHome, suppName + '-' + UUID.randomUUID())   // private build dir, published atomically
    new File(suppDir, 'res/values').mkdirs()
    File dump = new File(suppDir, 'framework-res.dump')
    run([aapt, 'dump', 'resources', fwRes.path], dump)
    Set<String> have = new HashSet<>()
    dump.eachLine { line -> def m = (line =~ /spec resource 0x[0-9a-f]+ android:([a-z]+)\/(\S+?):/); if (m.find()) have << (m.group(1) + '/' + m.group(2)) }
    def cl = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def pub = new StringBuilder('<resources>\n'), defs = new StringBuilder('<resources>\n')
    int n = 0
    ['anim', 'animator', 'array', 'attr', 'bool', 'color', 'dimen', 'drawable', 'fraction', 'id', 'integer', 'interpolator',
     'layout', 'menu', 'mipmap', 'plurals', 'raw', 'string', 'style', 'transition', 'xml'].each { t ->
        Class c
        try { c = Class.forName("android.R\$${t}", false, cl) } catch (ClassNotFoundException e) { return }
        // constants only: flagged/staged APIs (non-final, ids in staging type blocks such as 0x01b7....) are skipped
        def fields = c.declaredFields.findAll { Modifier.isStatic(it.modifiers) && Modifier.isFinal(it.modifiers) && it.type == int }
        def typeByte = fields.collect { (it.getInt(null) >>> 16) & 0xff }.countBy { it }.max { it.value }?.key
        fields.each { fld ->
            String name = t == 'style' ? fld.name.replace('_', '.') : fld.name
            if (have.contains(t + '/' + name)) return
            int id = fld.getInt(null)
            if ((id >>> 24) != 1 || ((id >>> 16) & 0xff) != typeByte) return
            String d = [attr: "<attr name=\"${name}\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>",
                        color: "<color name=\"${name}\">#00000000</color>", string: "<string name=\"${name}\"></string>",
                        id: "<item type=\"id\" name=\"${name}\"/>", bool: "<bool name=\"${name}\">false</bool>",
                        dimen: "<dimen name=\"${name}\">0dp</dimen>", integer: "<integer name=\"${name}\">0</integer>",
                        array: "<array name=\"${name}\"/>", style: "<style name=\"${name}\"/>",
                        drawable: "<drawable name=\"${name}\">#00000000</drawable>",
                        fraction: "<fraction name=\"${name}\">0%</fraction>"][t]
            if (d == null) return   // file-based types: nothing newer is referenced by libraries in practice
            pub << "<public type=\"${t}\" name=\"${name}\" id=\"0x${Integer.toHexString(id)}\"/>\n"
            defs << d << '\n'
            n++
        }
    }
    cl.close()
    new File(suppDir, 'res/values/public.xml').write(pub.append('</resources>\n').toString(), 'UTF-8')
    new File(suppDir, 'res/values/values.xml').write(defs.append('</resources>\n').toString(), 'UTF-8')
    new File(suppDir, 'AndroidManifest.xml').write("<manifest xmlns:android=\"${ANDROID_NS}\" package=\"android\"/>\n", 'UTF-8')
    File tmpApk = new File(suppDir, 'fw-supplement.apk')
    run([aapt, 'package', '-f', '-x', '-M', new File(suppDir, 'AndroidManifest.xml').path,
         '-S', new File(suppDir, 'res').path, '-F', tmpApk.path], new File(suppDir, 'aapt.log'))
    dump.delete()
    try { java.nio.file.Files.move(tmpApk.toPath(), supp.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE) }
    catch (java.nio.file.FileAlreadyExistsException ignored) { }
    suppDir.deleteDir()
    log.info("android: framework supplement ${supp} (${n} public resources newer than ${fwRes.name})")
}

long t3 = System.currentTimeMillis()
// ---------------------------------------------------------------- 4. merged manifest, assets, aapt
String pkg = manifestPackage(manifestSrc)
if (!pkg) throw new IllegalStateException("android: no package= in ${manifestSrc}")
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(manifestSrc)
def root = doc.documentElement
root.setAttribute('package', pkg)
if (root.getElementsByTagName('uses-sdk').length == 0) {
    def e = doc.createElement('uses-sdk')
    e.setAttributeNS(ANDROID_NS, 'android:minSdkVersion', minSdk)
    e.setAttributeNS(ANDROID_NS, 'android:targetSdkVersion', targetSdk)
    root.insertBefore(e, root.firstChild)
}
def app = root.getElementsByTagName('application').item(0)
if (app == null) { app = doc.createElement('application'); root.appendChild(app) }
Set<String> declared = new HashSet<>()
def nodes = app.childNodes
for (int i = 0; i < nodes.length; i++) { def c = nodes.item(i); if (c.nodeType == 1) declared << c.getAttributeNS(ANDROID_NS, 'name') }
def stripTools
stripTools = { el ->
    def attrs = el.attributes
    for (int i = attrs.length - 1; i >= 0; i--) {
        def at = attrs.item(i)
        if (at.namespaceURI == TOOLS_NS || at.nodeName == 'xmlns:tools') el.removeAttributeNode(at)
        else if (at.value.contains('${applicationId}')) at.value = at.value.replace('${applicationId}', pkg)
    }
    def ch = el.childNodes
    for (int i = 0; i < ch.length; i++) if (ch.item(i).nodeType == 1) stripTools(ch.item(i))
}
libs.findAll { it.manifest }.each { l ->
    def ldoc = dbf.newDocumentBuilder().parse(l.manifest)
    def lapp = ldoc.documentElement.getElementsByTagName('application').item(0)
    if (lapp == null) return
    def ch = lapp.childNodes
    for (int i = 0; i < ch.length; i++) {
        def c = ch.item(i)
        if (c.nodeType != 1 || !(c.localName in ['activity', 'activity-alias'])) continue
        String name = c.getAttributeNS(ANDROID_NS, 'name')
        if (name.startsWith('.')) { name = l.pkg + name; c.setAttributeNS(ANDROID_NS, 'android:name', name) }
        if (!declared.add(name)) continue
        def imp = doc.importNode(c, true)
        stripTools(imp)
        app.appendChild(imp)
    }
}
stripTools(root)
File mergedManifest = new File(work, 'AndroidManifest.xml')
def tf = TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(OutputKeys.INDENT, 'no')
mergedManifest.withOutputStream { os -> tf.transform(new DOMSource(doc), new StreamResult(os)) }

File assets = new File(work, 'assets')
assets.deleteDir(); assets.mkdirs()
libs.collect { it.assets }.findAll { it?.isDirectory() }.each { File dir ->
    dir.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        File out = new File(assets, dir.toPath().relativize(f.toPath()).toString())
        if (!out.exists()) { out.parentFile.mkdirs(); out.bytes = f.bytes }
    }
}

File apk = new File(work, 'resources.ap_')
File aaptGen = new File(work, 'aapt-gen')
aaptGen.deleteDir(); aaptGen.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '--auto-add-overlay', '--non-constant-id',
                    '-M', mergedManifest.path, '-I', supp.path, '-I', fwRes.path]
if (ownRes.isDirectory()) cmd += ['-S', ownRes.path]
libs.findAll { it.res }.each { cmd += ['-S', it.res.path] }
if (assets.list().length > 0) cmd += ['-A', assets.path]
cmd += ['-J', aaptGen.path, '--output-text-symbols', work.path, '-F', apk.path]
run(cmd, new File(work, 'aapt.log'))

long t4 = System.currentTimeMillis()
// ---------------------------------------------------------------- 5. R classes
Map<String, String> table = [:]          // "type/name" -> java initializer
Map<String, String> kinds = [:]          // "type/name" -> "int" | "int[]"
new File(work, 'R.txt').eachLine { line ->
    def m = (line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/)
    if (m.find()) { String k = m.group(2) + '/' + m.group(3); table[k] = m.group(4).trim(); kinds[k] = m.group(1) }
}
def symbolsOf = { File rtxt ->
    List<String> s = []
    rtxt.eachLine { line -> def m = (line =~ /^int(?:\[\])? (\w+) (\w+) /); if (m.find()) s << (m.group(1) + '/' + m.group(2)) }
    s
}
File rSrcMain = new File(work, 'r-src/main'), rSrcTest = new File(work, 'r-src/test')
[rSrcMain, rSrcTest].each { it.deleteDir(); it.mkdirs() }
Map<String, Set<String>> perPkg = [:]
Map<String, Boolean> pkgIsTest = [:]
perPkg[pkg] = new TreeSet<>(table.keySet()); pkgIsTest[pkg] = false
libs.each { l ->
    if (!l.pkg) return
    Collection<String> syms = l.rtxt ? symbolsOf(l.rtxt) : []
    if (syms.isEmpty()) return
    perPkg.computeIfAbsent(l.pkg) { new TreeSet<>() }.addAll(syms)
    pkgIsTest[l.pkg] = (pkgIsTest.containsKey(l.pkg) ? pkgIsTest[l.pkg] : true) && l.test
}
int missing = 0
perPkg.each { String rp, Set<String> syms ->
    def byType = new TreeMap<String, List<String>>()
    syms.each { s ->
        if (!table.containsKey(s)) { missing++; return }
        def (t, n) = s.split('/', 2)
        byType.computeIfAbsent(t) { [] } << "        public static ${kinds[s]} ${n} = ${table[s].replace('{', '{ ')};"
    }
    def sb = new StringBuilder("package ${rp};\n\n/** Generated by build-support/android.groovy from ${work}/R.txt */\npublic final class R {\n    private R() {}\n")
    byType.each { t, fields -> sb << "    public static final class ${t} {\n        private ${t}() {}\n" << fields.join('\n') << '\n    }\n' }
    sb << '}\n'
    File f = new File(pkgIsTest[rp] ? rSrcTest : rSrcMain, rp.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs(); f.write(sb.toString(), 'UTF-8')
}
long t5 = System.currentTimeMillis()
def javac = ToolProvider.getSystemJavaCompiler()
if (javac == null) throw new IllegalStateException('android: Maven must run on a JDK (javax.tools compiler)')
[[rSrcMain, new File(p.build.outputDirectory)], [rSrcTest, new File(p.build.testOutputDirectory)]].each { src, out ->
    def files = []
    src.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.java')) files << it.path }
    if (!files) return
    out.mkdirs()
    def err = new ByteArrayOutputStream()
    int rc = javac.run(null, null, err, (['-nowarn', '-encoding', 'UTF-8', '--release', '11', '-d', out.path] + files) as String[])
    if (rc != 0) throw new IllegalStateException("android: javac of generated R classes failed (${src}):\n${err.toString().take(4000)}")
}

long t6 = System.currentTimeMillis()
// ---------------------------------------------------------------- 6. Robolectric build-system config
File testRes = new File(work, 'test-resources')
File cfg = new File(testRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.write("""# Generated by build-support/android.groovy -- read by Robolectric's DefaultManifestFactory
android_merged_manifest=${mergedManifest.absolutePath}
android_merged_assets=${assets.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${pkg}
""", 'UTF-8')
if (!p.build.testResources.any { it.directory == testRes.path }) {
    def r = new Resource(); r.directory = testRes.path; p.addTestResource(r)
}
log.info("android: ${aars.size()} AARs on the classpath (+${extraJars.size()} libs/*.jar), ${libs.count { it.res }} res dirs, " +
        "R for ${perPkg.size()} packages${missing ? " (${missing} symbols not in final table, skipped)" : ''}, ${System.currentTimeMillis() - t0} ms [aar ${t1-t0}, patch ${t2-t1}, fw ${t3-t2}, aapt ${t4-t3}, rgen ${t5-t4}, javac ${t6-t5}]")
