// Stand-in for the app-builder engine's file store: files under the folder named by the setting creator.files.dir (default: a folder in java.io.tmpdir).
package com.zoho.creator.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CreatorFileAPI {
  private static final CreatorFileAPI INSTANCE = new CreatorFileAPI();

  private final Path root = Paths.get(System.getProperty("creator.files.dir", System.getProperty("java.io.tmpdir") + "/creator-files"));

  public static CreatorFileAPI getInstance() {
    return INSTANCE;
  }

  private Path resolve(String name) {
    Path path = root.resolve(name.startsWith("/") ? name.substring(1) : name).normalize();
    if (!path.startsWith(root)) {
      throw new IllegalArgumentException("File outside the store: " + name);
    }
    return path;
  }

  public boolean addFile(String name, InputStream in) throws IOException {
    Path path = resolve(name);
    Files.createDirectories(path.getParent());
    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
    return true;
  }

  public boolean deleteFile(String name) throws IOException {
    return Files.deleteIfExists(resolve(name));
  }

  public InputStream getFile(String name) throws IOException {
    return Files.newInputStream(resolve(name));
  }

  public boolean isFileExist(String name) {
    return Files.isRegularFile(resolve(name));
  }
}
