// Runs in generate-sources (gmavenplus): puts each AAR's classes on the class paths,
// runs Debian's aapt over the app's and the AARs' resources, and writes Robolectric's config.
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def aarRoot = new File(target, 'aars')

def unzip = { File zip, File into ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(into, e.name)
        if (e.isDirectory()) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
    }
    zf.close()
}

def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def dest = a.scope == 'test' ? testClasses : classes
    def marker = new File(dest, ".aar-${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    if (!marker.exists()) {
        dest.mkdirs()
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.exists() }.each { unzip(it, dest) }
        new File(dest, 'META-INF/MANIFEST.MF').delete()
        marker.text = ''
    }
    if (a.scope == 'test') return
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.listFiles().any { it.isDirectory() && it.listFiles() }) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
    if (pkg) packages << pkg[0][1]
}

// Packages whose R the code names although they hold no resources of their own.
packages << 'com.appboy.ui' << 'com.syvalio.discovery.activity'
packages.remove('com.syvalio.discovery')
packages.remove('')

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', project.properties['android.framework.res']]
def appRes = new File(base, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.join(':'), '-J', rDir.path, '-F', apk.path]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (out) log.info(out.toString())
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed (${proc.exitValue()}):\n${err}")
}
if (err) log.warn(err.toString())
project.addCompileSourceRoot(rDir.path)

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=com.syvalio.discovery
"""
