// Build step run by gmavenplus at generate-sources, inside the one `mvn` call:
// 1. puts each AAR's classes.jar on the class path in place of the AAR;
// 2. copies the AARs' and Capacitor's resources into target/, rewritten for Debian's aapt (v1),
//    and runs aapt to make R and the resource APK (../shared/BUILD.md);
// 3. writes Robolectric's test config, and adds Capacitor's Java, R and stubs/ as source roots.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File capacitor = new File(project.properties['capacitor.dir'])
File frameworkRes = new File('/usr/share/android-framework-res/framework-res.apk')

def unzip = { File zip, File into ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            File f = new File(into, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
List<File> libRes = []
Set<String> packages = ['com.getcapacitor.android'] as Set
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File out = new File(target, "aar/${a.groupId}_${a.artifactId}")
    if (!out.exists()) unzip(a.file, out)
    File jar = new File(out, 'classes.jar')
    a.file = jar.exists() ? jar : out
    a.artifactHandler = handler
    File manifest = new File(out, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
    if (pkg && a.scope != 'test') packages << pkg[0][1]
    if (new File(out, 'res').exists() && a.scope != 'test') libRes << new File(out, 'res')
}

// Material's <macro> values, inlined where @macro/ names them.
Map<String, String> macros = [:]
libRes.each { res ->
    res.eachFileRecurse { f ->
        if (f.name.endsWith('.xml')) (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2] }
    }
}

def rewrite = { File res, File into ->
    res.eachDir { dir ->
        def v = (dir.name =~ /-v(\d+)/)
        if (v && (v[0][1] as int) >= 30) return
        boolean values = dir.name.startsWith('values')
        dir.eachFile { f ->
            File out = new File(into, "${dir.name}/${f.name}")
            out.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
            String t = f.text
            t = t.replaceAll(/(?s)<attr name="android:lStar"\s*\/>/, '')
                 .replaceAll(/(?s)<item name="android:lStar">[^<]*<\/item>/, '')
                 .replaceAll(/\s*android:lStar="[^"]*"/, '')
                 .replaceAll(/(?s)<macro name="[^"]+">[^<]*<\/macro>/, '')
                 .replaceAll(/@macro\/([\w.]+)/) { all, name -> macros[name] ?: all }
                 .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                 .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                 .replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
                 .replaceAll(/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/, '<item format="fraction" type="dimen" name="$1">$2</item>')
            if (!values) t = t.replace('@id/', '@+id/')
            out.text = t
        }
    }
}

File resOut = new File(target, 'res')
resOut.deleteDir()
List<File> rewritten = []
(libRes + [new File(capacitor, 'res')]).eachWithIndex { res, i ->
    File into = new File(resOut, "${i}")
    rewrite(res, into)
    rewritten << into
}

File assets = new File(target, 'assets')
assets.deleteDir()
[new File(capacitor, 'assets'), new File(base, 'src/main/assets')].findAll { it.exists() }.each { src ->
    src.eachFileRecurse { f ->
        if (f.file) { File o = new File(assets, src.toPath().relativize(f.toPath()).toString()); o.parentFile.mkdirs(); o.bytes = f.bytes }
    }
}
assets.mkdirs()

File rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File apk = new File(target, 'resources.ap_')
List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
    '--min-sdk-version', '24', '--target-sdk-version', '35', '-M', manifest.path,
    '-I', frameworkRes.path, '-J', rDir.path, '-F', apk.path,
    '--extra-packages', packages.join(':'), '-S', new File(base, 'src/main/res').path]
rewritten.each { cmd += ['-S', it.path] }
cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// androidx.core reads R.styleable.ColorStateListItem_android_lStar (0x01010647), which aapt
// dropped with the API-31 attribute: put it back into each R that declares ColorStateListItem.
rDir.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    String t = f.text
    def m = t =~ /(?s)int\[\] ColorStateListItem = \{([^}]*)\};/
    if (!m) return
    List<Long> old = m[0][1].split(',')*.trim().findAll { it }.collect { Long.decode(it) }
    List<Long> now = (old + [0x01010647L]).sort()
    t = t.replace(m[0][0], "int[] ColorStateListItem = { ${now.collect { String.format('0x%08x', it) }.join(', ')} };")
    t = t.replaceAll(/(public static (?:final )?int ColorStateListItem_\w+ = )(\d+);/) { all, decl, idx ->
        "${decl}${now.indexOf(old[idx as int])};"
    }
    t = t.replaceFirst(/(public static (?:final )?int )(ColorStateListItem_\w+ = )/,
        "\$1ColorStateListItem_android_lStar = ${now.indexOf(0x01010647L)};\n        \$1\$2")
    f.text = t
}

File config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=net.evtenix.app
"""

project.addCompileSourceRoot(new File(capacitor, 'java').path)
project.addCompileSourceRoot(rDir.path)
project.addTestCompileSourceRoot(new File(base, 'stubs').path)
