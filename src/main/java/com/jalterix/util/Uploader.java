package com.jalterix.util;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** Reads a multipart form request (a form with a file field): the file and the other fields.
  * The parsing is done by commons-fileupload.
  */
public class Uploader {
  private PageContext pageContext;
  private Hashtable parameters = new Hashtable();

  public Uploader(PageContext pageContext) {
    this.pageContext = pageContext;
  }

  /** Reads the request. The other form fields can be read with {@link #getParameter(String)}
   *  afterwards.
   *  @return The file field's file (the first one, when there are more), or null when the form
   *          holds no file field.
   */
  public FormFile upload() throws FileUploadException, UnsupportedEncodingException {
    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    String encoding = request.getCharacterEncoding();
    if (encoding == null) encoding = "UTF-8"; // the pages send their forms in UTF-8
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
    upload.setHeaderEncoding(encoding);
    List items = upload.parseRequest(request);
    FormFile file = null;
    for (Iterator it = items.iterator(); it.hasNext(); ) {
      FileItem item = (FileItem)it.next();
      if (!item.isFormField()) {
        if (file == null) file = new FormFile(item);
      }
      else if (!parameters.containsKey(item.getFieldName())) {
        parameters.put(item.getFieldName(), item.getString(encoding));
      }
    }
    return file;
  }

  /** The value of a form field other than the file, or null. */
  public String getParameter(String name) {
    return (String)parameters.get(name);
  }
}
