/*
 * Gradle plugin for a root project that sets the version, group, repositories and publication
 * targets for every subproject. It reads each ci-project.environment file found in the project's
 * ancestor directories and merges them, with nearer files overriding outer ones. The
 * buildscriptRepos, dependencyRepos and publicationRepos lists from the merged config replace the
 * defaults. The version joins the git-version output with build info from SEMVER_BUILD_INFO or a
 * local timestamp.
 */
package com.renrilin.ci

import com.palantir.gradle.gitversion.GitVersionPlugin
import java.time.Instant
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile

class GradleCiRootProjectPlugin implements Plugin<Project> {
    static final String configFilename = "ci-project.environment"
    static final String[] defaultBuildscriptRepos = ['mavenCentral']
    static final String[] defaultDependencyRepos = ['mavenCentral']

    private static ConfigObject loadConfiguration(final Project project) {
        ConfigSlurper slurper = new ConfigSlurper()
        List configs = new ArrayList()
        // The search starts at the parent directory, so a file inside the project directory itself
        // is never read; it climbs until getParentFile returns null at the filesystem root.
        File dir = project.projectDir.getParentFile()
        while (dir != null) {
            File config = new File(dir, configFilename)
            if (config.exists()) {
                // configs closer to the project end up later in the list, so they override outer ones
                configs.add(0, slurper.parse(config.toURI().toURL()))
            }
            dir = dir.getParentFile()
        }
        ConfigObject result = new ConfigObject()
        for (ConfigObject config : configs) {
            // Merging in list order lets later, nearer files win on shared keys, e.g. an inner
            // dependencyRepos replaces an outer one.
            result.merge(config)
        }
        result
    }

    @Override
    void apply(final Project project) {
        project.apply plugin: GitVersionPlugin

        ConfigObject configuration = loadConfiguration(project)

        String[] buildscriptRepos = defaultBuildscriptRepos
        if (configuration.isSet('buildscriptRepos')) {
            buildscriptRepos = configuration.buildscriptRepos
        }

        String[] dependencyRepos = defaultDependencyRepos
        if (configuration.isSet('dependencyRepos')) {
            dependencyRepos = configuration.dependencyRepos
        }

        String[] publicationRepos = new String[0]
        if (configuration.isSet('publicationRepos')) {
            publicationRepos = configuration.publicationRepos
        }
        publicationRepos.each { it -> println "publication repo: ${it}" }

        String buildInfo = System.getenv("SEMVER_BUILD_INFO")
        if (buildInfo == null) {
            buildInfo = "local.build${Instant.now().epochSecond}"
        }
        // For example, git version 1.2.0 with no env var gives "1.2.0+local.build" followed by the
        // current epoch seconds.
        def thisVersion = "${project.gitVersion()}+${buildInfo}"

        project.subprojects {
            group 'com.renrilin'
            version thisVersion

            buildscript {
                repositories {
                    for (String repo : buildscriptRepos) {
                        // Groovy's in on a String tests equality, so only the exact name
                        // mavenCentral selects Maven Central; any other entry is used as an Ivy
                        // repository URL.
                        if (repo in 'mavenCentral') {
                            mavenCentral()
                        } else {
                            ivy { url repo }
                        }
                    }
                }
            }

            repositories {
                for (String repo : dependencyRepos) {
                    if (repo in 'mavenCentral') {
                        mavenCentral()
                    } else {
                        ivy { url repo }
                    }
                }
            }

            if (publicationRepos.length > 0) {
                // Deferred until the subproject's script has run, so an uploadArchives task
                // created there can be found.
                afterEvaluate {
                    getTasksByName('uploadArchives', false).each {
                        it.configure {
                            repositories {
                                for (String repo : publicationRepos) {
                                    if (repo in 'mavenCentral') {
                                        mavenCentral()
                                    } else {
                                        ivy { url repo }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        project.gradle.projectsEvaluated {
            // Runs after all projects are evaluated, but only for JavaCompile tasks of the root
            // project itself.
            project.tasks.withType(JavaCompile) {
                options.compilerArgs << '-Xlint:unchecked' << '-Xlint:deprecation'
            }
        }
    }
}
