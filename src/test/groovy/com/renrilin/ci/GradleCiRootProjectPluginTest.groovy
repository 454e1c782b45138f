/*
 * Tests a CI root-project plugin by writing a two-subproject build into a temporary git repository
 * tagged 1.2.0 and running the gradle command offline on it. The gradle helper owns that setup and
 * returns the console output, which each test searches for lines printed by the show and deps
 * tasks. One test layers ci-project.environment files above the root; the other runs without them.
 */
package com.renrilin.ci

import static org.junit.Assert.*

import java.nio.file.Files
import org.junit.After
import org.junit.Test

/** Runs the plugin as Gradle loads it: the gradle command on a root build in a temporary git work tree. */
class GradleCiRootProjectPluginTest {
    static final String CENTRAL = 'https://repo.maven.apache.org/maven2/'
    /**
     * JUnit makes a new instance per test, so each test gets its own directory, which clean
     * removes.
     */
    final File top = Files.createTempDirectory('ci').toFile()

    @After
    void clean() { top.deleteDir() }

    private String gradle(File root, String buildInfo, String... tasks) {
        String cp = System.getProperty('plugin.classpath').split(File.pathSeparator).collect { "'$it'" }.join(', ')
        new File(root, 'settings.gradle').text = "include 'a', 'b'"
        new File(root, '.gitignore').text = '.gradle/\nbuild/\n'
        // The escaped dollar signs reach the build script as written, so Gradle fills in group,
        // version and repositories.
        new File(root, 'build.gradle').text = """
buildscript { dependencies { classpath files($cp) } }
apply plugin: com.renrilin.ci.GradleCiRootProjectPlugin
apply plugin: 'java'
subprojects {
    apply plugin: 'java'
    dependencies { compile 'org.test:lib:1.0' }
    task deps { doLast { println 'deps ' + configurations.compile.files*.name } }
    task show { doLast { println "sub \$project.group \$version \${buildscript.repositories*.url} \${repositories*.url}" } }
}
task show { doLast { println "root \${plugins.hasPlugin(com.palantir.gradle.gitversion.GitVersionPlugin)} \${compileJava.options.compilerArgs}" } }
"""
        ['git init -q', 'git add .', 'git -c user.name=t -c user.email=t@t commit -qm init', 'git tag -a 1.2.0 -m v'].each {
            assertEquals(it, 0, it.execute(null, root).waitFor())
        }
        ProcessBuilder builder = new ProcessBuilder(['gradle', '--no-daemon', '--offline', '-q'] + tasks.toList())
        // Removing an inherited SEMVER_BUILD_INFO keeps the outer environment from changing the
        // expected version.
        builder.directory(root).redirectErrorStream(true).environment().remove('SEMVER_BUILD_INFO')
        if (buildInfo) builder.environment().SEMVER_BUILD_INFO = buildInfo
        Process process = builder.start()
        // Reading the output to its end before waitFor keeps a full pipe from stalling the child.
        String out = process.inputStream.text
        assertEquals(out, 0, process.waitFor())
        out
    }

    @Test
    void nestedEnvironmentFilesConfigureEverySubproject() {
        File root = new File(top, 'a#1/root')
        root.mkdirs()
        new File(top, 'ci-project.environment').text = """buildscriptRepos = ['mavenCentral', 'file:$top/bs']
dependencyRepos = ['file:$top/far']
publicationRepos = ['file:$top/pub']"""
        // This file's dependency repository replaces the top file's, as the expected ivy URL below
        // shows.
        new File(top, 'a#1/ci-project.environment').text = "dependencyRepos = ['file:$top/ivy']"
        new File(root, 'ci-project.environment').text = "publicationRepos = ['file:$top/own']"
        // An Ivy layout holding an empty jar lets the offline build resolve org.test:lib:1.0.
        File lib = new File(top, 'ivy/org.test/lib/1.0')
        lib.mkdirs()
        new File(lib, 'lib-1.0.jar').bytes = new byte[0]
        new File(lib, 'ivy-1.0.xml').text = '<ivy-module version="2.0"><info organisation="org.test" module="lib" revision="1.0"/></ivy-module>'

        String out = gradle(root, 'ci.7', 'show', 'deps', 'uploadArchives')
        assertTrue(out, out.contains("publication repo: file:$top/pub\n") && !out.contains("$top/own"))
        assertTrue(out, out.contains('root true [-Xlint:unchecked, -Xlint:deprecation]'))
        // Two matches, one each for subprojects a and b; the version is tag 1.2.0 plus build info
        // ci.7.
        assertEquals(out, 2, out.count("sub com.renrilin 1.2.0+ci.7 [$CENTRAL, file:$top/bs] [file:$top/ivy/]"))
        assertEquals(out, 2, out.count('deps [lib-1.0.jar]'))
        ['a-1.2.0+ci.7.jar', 'ivy-1.2.0+ci.7.xml'].each { assertTrue(it, new File(top, "pub/com.renrilin/a/1.2.0+ci.7/$it").file) }
    }

    @Test
    void withoutEnvironmentFilesDefaultsHold() {
        String out = gradle(top, null, 'show')
        assertFalse(out, out.contains('publication repo'))
        // Without build info the version ends in local.build and digits, and both repository lists
        // hold only Maven Central.
        assertEquals(out, 2, out.findAll(/sub com.renrilin 1.2.0\+local.build\d+ \[$CENTRAL\] \[$CENTRAL\]/).size())
    }
}
