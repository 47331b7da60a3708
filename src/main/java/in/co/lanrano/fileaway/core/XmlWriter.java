/*
 * Writes the text of a table export to a buffered stream, encoding each piece with the platform
 * default charset. DatabaseXmlExporter calls writeTableStart; then, for each row, writeRowStart,
 * one element per column and writeRowEnd; then writeTableEnd and close. Values are written as
 * given, so escaping is the caller's job.
 */
package in.co.lanrano.fileaway.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

final class XmlWriter {

    private BufferedOutputStream out;
    final DatabaseXmlExporter exporter;

    public XmlWriter(DatabaseXmlExporter exporter, BufferedOutputStream out) {

        this.exporter = exporter;
        this.out = out;
    }
    
    public final void close()
            throws IOException
    {	if(out!=null)
    		out.close();
        
    }
    
    public final void writeTableStart(String tableName)
            throws IOException
    {	
        // The root element carries the source OS name and release from the shadow, in single
        // quotes.
        String line = (new StringBuilder("<")).append(tableName).append(" SourceOS=").append("'").append(exporter.shadow.osName).append("'")
        		.append(" SourceVersion=").append("'").append(exporter.shadow.osRelease).append("'")
        		.append(">\n").toString();
       out.write(line.getBytes());
    }

    public final void writeElement(String tag, String value)
            throws IOException
    {
        // writeElement("path", "a") writes "\t\t<path>a</path>\n", and a null value is written as
        // the text null.
        String line = (new StringBuilder("\t\t<")).append(tag).append(">").append(value).append("</").append(tag).append(">\n").toString();
       out.write(line.getBytes());
    }

    public final void writeEmptyElement(String tag, String oldId)
            throws IOException
    {
        String line = (new StringBuilder("\t\t<")).append(tag).append(" oldid='").append(oldId).append("'>").append("</").append(tag).append(">\n").toString();
       out.write(line.getBytes());
    }
    
    public final void writeContact(String tag,String oldId, String name, String phoneNumbers)
            throws IOException
    {	
        String line = "\t\t<"+tag+" oldid=\'"+oldId+"\'>\n\t\t\t<fname>"+name+"</fname>\n\t\t\t"+phoneNumbers+"</"+tag+">\n" ;
        // The == check matches the empty result of getPhoneNumbers, which is the interned ""
        // literal it started from. In that case the closing tag goes on its own indented line.
        if(phoneNumbers == "")
        	line = "\t\t<"+tag+" oldid=\'"+oldId+"\'>\n\t\t\t<fname>"+name+"</fname>\n\t\t</"+tag+">\n" ;
        out.write(line.getBytes());
    }

    public final void writeRowStart()
            throws IOException
    {

        String s = "\t<row>\n";
       out.write(s.getBytes());
    }

    public final void writeRowEnd()
            throws IOException
    {
    	
        String s = "\t</row>\n";
        out.write(s.getBytes());
    }

    public final void writeTableEnd(String tableName)
            throws IOException
    {	
        // No newline follows the closing tag.
        String line = "</"+tableName+">";
        out.write(line.getBytes());
    }
}
