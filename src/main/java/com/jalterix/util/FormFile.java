package com.jalterix.util;

import java.io.File;

import org.apache.commons.fileupload.FileItem;

/** A file sent in a multipart form, as {@link Uploader#upload()} returns it. */
public class FormFile {
  private FileItem item;

  FormFile(FileItem item) {
    this.item = item;
  }

  /** The name of the file as the browser gave it, without any directory part
   *  (empty when no file was chosen). */
  public String getFileName() {
    String name = item.getName();
    if (name == null) return "";
    int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return name.substring(pos + 1);
  }

  /** The content type the browser gave for the file, or null. */
  public String getContentType() {
    return item.getContentType();
  }

  /** The disposition type of the part's Content-Disposition header (e.g. "form-data"), without
   *  its parameters, as GetFile puts a filename after it; or null. */
  public String getContentDisp() {
    String cd = item.getHeaders().getHeader("Content-Disposition");
    if (cd == null) return null;
    int pos = cd.indexOf(';');
    if (pos != -1) cd = cd.substring(0, pos);
    return cd.trim();
  }

  /** The size of the file in bytes. */
  public long getSize() {
    return item.getSize();
  }

  /** Writes the file to the given path. */
  public void saveAs(String path) throws Exception {
    item.write(new File(path));
  }
}
