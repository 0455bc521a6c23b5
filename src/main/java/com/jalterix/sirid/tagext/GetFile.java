/*
 * Sends a stored attachment as the HTTP response. doStartTag reads the "attid" parameter and loads
 * the attachment record for its file path, download name, content type and disposition. It adds
 * the file's size to the current user's download count, releases the database handle, and calls
 * downloadFile. downloadFile sets the content headers and copies the file in chunks of 65000:
 * text/ types go through a reader and writer in the response's character encoding, and all other
 * types are copied as raw bytes. Failures are reported through the tag's error string, and the
 * body is always included.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

public class GetFile extends BasicTagSupport {
    
    public int doStartTag() 
        throws JspException
    {
        clearError();
        
        try 
        {
            String refIdStr = pageContext.getRequest().getParameter("attid");
            Integer refId = null;
            try {
                // A missing or non-numeric attid stops here with an internal error message, before
                // any database access.
                refId = new Integer(refIdStr);
            } 
            catch (Exception e) {
                setInternalErrorString("Couldn't get file identifier");
                return EVAL_BODY_INCLUDE;
            }
            
            DbApi api = getDbApi();
            Attachment attachment = api.getAttachment(refId);
            
            String filename = attachment.getFilename();
            String downloadname = attachment.getDownloadname();
            String type = attachment.getContenttype();
            String disposition = attachment.getContentdisposition();
            
            // Problems with the size accounting are swallowed so the download itself still goes
            // ahead. Empty files are not counted.
            try {
                Integer userId = getCurrentUserId();
                RandomAccessFile raf = new RandomAccessFile(filename, "r");
                long size = raf.length();
                raf.close();
                if (size > 0) {
                    api.incrementDownloadBytes(userId, new Long(size));
                }
            } catch (Exception e) {}
            removeApi(api);
            
            downloadFile(filename, downloadname, 65000, type, disposition);
        }
        catch (Exception e) {
            System.err.println("Download failed: " + e.getMessage());
            setErrorString("Couldn't download given file: " + e.getMessage());
        }
        
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Precondition: type and disposition are non-null, because both are trimmed before use.
     * chunkSize sets the buffer length for both copy paths.
     */
    public void downloadFile(String filename, String formalname, int chunkSize,
                      String type,
                      String disposition)
        throws Exception, IOException
    {
        File f = new File(filename);
        FileInputStream fis = new FileInputStream(f);
        long fsize = f.length();
        int totalRead = 0;
        
        type = type.trim();

        HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

        response.setContentType(type);
        response.setContentLength((int)fsize);
        
        disposition = disposition.trim();
        // Adds a separator when needed, so "attachment" becomes "attachment; filename=report.pdf",
        // while "inline;" is left as it is.
        if (disposition.charAt(disposition.length()-1) != ';') {
            disposition += ';';
        }
        response.setHeader("Content-Disposition", disposition + 
                           " filename=" + formalname);
        
        if (type.toLowerCase().startsWith("text/")) 
        {
            totalRead = 0;
            char[] buf = new char[chunkSize];
            int numRead=0;
            Writer writer = response.getWriter();
            // The reader decodes the file with the response's encoding, so text reaches the writer
            // as characters in that same charset.
            InputStreamReader reader = new InputStreamReader(fis, response.getCharacterEncoding());
            // Here the loop counts characters against a length in bytes. It ends when read returns
            // -1 or when the count reaches the file length.
            while (totalRead < fsize) {
                numRead = reader.read(buf, 0, chunkSize);
                if (numRead < 0) break;
                totalRead += numRead;
                writer.write(buf, 0, numRead);
            }
        }
        else 
        {
            totalRead = 0;
            byte[] buf = new byte[chunkSize];
            int numRead = 0;
            OutputStream ostream = response.getOutputStream();
            // In the byte path, totalRead matches the Content-Length set above once the whole file
            // has been copied.
            while ( totalRead < fsize ) {
                numRead = fis.read(buf, 0, chunkSize);
                if (numRead < 0) break;
                totalRead += numRead;
                ostream.write(buf, 0, numRead);
            }
        }
        fis.close();
    }
}
