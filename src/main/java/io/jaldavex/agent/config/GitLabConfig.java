/*
 * Clones the one Git repository named in configuration into a directory the caller gives, logging
 * in with the configured username and password. Callers learn the outcome only through the boolean
 * result.
 */
package io.jaldavex.agent.config;

import java.nio.file.Paths;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.internal.storage.file.WindowCache;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GitLabConfig {

    @Value("${jaldavex.gitusername}")
    private String gitUsername;

    @Value("${jaldavex.gitpassword}")
    private String gitPassword;

    @Value("${jaldavex.giturl}")
    private String giturl;

    public boolean codePullFromSource(String filePath) {
        UsernamePasswordCredentialsProvider cp = new UsernamePasswordCredentialsProvider(gitUsername, gitPassword);
        Git git = null;

        try {
            // Configuring JGit to not use memory-mapped files
            WindowCacheConfig config = new WindowCacheConfig();
            config.setPackedGitMMAP(false); // Disable memory-mapped files
            // JGit's WindowCache settings apply to the whole process, so this call changes pack
            // reading for every repository in the application and runs again on each clone.
            WindowCache.reconfigure(config);

            // Only GitAPIException is caught below; any other exception from the clone leaves the
            // method.
            git = Git.cloneRepository()
                    .setCredentialsProvider(cp)
                    .setURI(giturl)
                    .setDirectory(Paths.get(filePath).toFile())
                    .call();

            System.out.println("Completed Cloning");
            return true;
        } catch (GitAPIException e) {
            e.printStackTrace();
            return false;
        } finally {
            // git is still null when the clone threw, so the repository is closed only after a
            // successful clone.
            if (git != null) {
                // Ensuring Git reference is released
                git.getRepository().close();
            }

        }
    }



}
