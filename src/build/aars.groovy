// Run by gmavenplus before compiling. Maven puts no AAR on a class path, so this unpacks every AAR
// of the dependency tree: its classes.jar (and libs/*.jar) go into the classes folder of its scope,
// its res/ and package name go to Debian's aapt, which compiles them with src/main/res into the R
// classes and the resource APK that Robolectric loads (named in test_config.properties).
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def main = new File(project.basedir, 'src/main')

def unzip(File zip, File into, Closure take) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && take(it.name) }.each { e ->
            def out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}

def resDirs = [new File(main, 'res')]
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}.${a.artifactId}")
    unzip(a.file, dir) { true }
    def classes = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    dir.eachFileRecurse { f ->
        if (f.name.endsWith('.jar')) unzip(f, classes) { it.endsWith('.class') }
    }
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', new File(main, 'AndroidManifest.xml').path,
           '-I', project.properties['framework.res'], '-J', gen.path, '-F', apk.path,
           '--extra-packages', packages.unique().join(':')] + resDirs.collectMany { ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed: " + err)

project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(main, 'AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=com.jalletix.copymyapps
"""
