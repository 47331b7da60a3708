package in.co.lanrano.fileaway.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Writes the export XML as raw strings. It escapes nothing, so element values must arrive already
 * escaped.
 */
final class XmlWriter {

    private BufferedOutputStream out;
    final DatabaseXmlExporter exporter;

    public XmlWriter(DatabaseXmlExporter databasexmlexporter, BufferedOutputStream bufferedoutputstream) {

        this.exporter = databasexmlexporter;
        out = bufferedoutputstream;
    }
    
    /**
     * Closing also flushes the buffered bytes, so the file is complete only after this call.
     */
    public final void close()
            throws IOException
    {	if(out!=null)
    		out.close();
        
    }
    
    public final void writeTableStart(String s)
            throws IOException
    {	
        // Both attributes are single-quoted; osName and osRelease are written unescaped.
        String s2 = (new StringBuilder("<")).append(s).append(" SourceOS=").append("'").append(exporter.shadow.osName).append("'")
        		.append(" SourceVersion=").append("'").append(exporter.shadow.osRelease).append("'")
        		.append(">\n").toString();
       // getBytes uses the platform default charset, which is UTF-8 on Android.
       out.write(s2.getBytes());
    }

    public final void writeElement(String s, String s1)
            throws IOException
    {
        String s2 = (new StringBuilder("\t\t<")).append(s).append(">").append(s1).append("</").append(s).append(">\n").toString();
       out.write(s2.getBytes());
    }

    public final void writeEmptyElement(String s1, String s2)
            throws IOException
    {
        // The value is written as the oldid attribute, and the element is left empty.
        String s3 = (new StringBuilder("\t\t<")).append(s1).append(" oldid='").append(s2).append("'>").append("</").append(s1).append(">\n").toString();
       out.write(s3.getBytes());
    }
    
    public final void writeContact(String s1,String s2, String name, String phoneNumbers)
            throws IOException
    {	
        String s3 = "\t\t<"+s1+" oldid=\'"+s2+"\'>\n\t\t\t<fname>"+name+"</fname>\n\t\t\t"+phoneNumbers+"</"+s1+">\n" ;
        // This compares references. It matches the "" literal that getPhoneNumbers returns for a
        // contact with no numbers, because string literals are interned. The closing tag then goes
        // on its own line.
        if(phoneNumbers == "")
        	s3 = "\t\t<"+s1+" oldid=\'"+s2+"\'>\n\t\t\t<fname>"+name+"</fname>\n\t\t</"+s1+">\n" ;
        out.write(s3.getBytes());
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

    public final void writeTableEnd(String s)
            throws IOException
    {	
        // The closing root tag has no trailing newline.
        String s2 = "</"+s+">";
        out.write(s2.getBytes());
    }
}
