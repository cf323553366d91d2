/*
 * Writes the library XML with an XmlPullParser serializer into an in-memory buffer, then writes
 * that buffer to the stream as UTF-8 at the end. onInitXml must run first, because it creates the
 * serializer that every write method uses, and onFinishXml must run last.
 */
package android.impl.drm.data.service;

import android.util.Xml;

import com.dradanex.drm.data.service.AbstractLibWriter;

import java.io.FileOutputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class LibWriter extends AbstractLibWriter {

	private StringWriter writer;
	private XmlSerializer serializer;
	
	
	@Override
	protected void onInitXml(FileOutputStream out) throws Exception {
		
		writer = new StringWriter();
		serializer = Xml.newSerializer();
		
		// the serializer writes into a buffer, which is written to the FileOutputStream as UTF-8 when finished
		serializer.setOutput(writer);
		// The true argument marks the document as standalone in its XML declaration.
		serializer.startDocument("UTF-8", true);		
	}

	
	@Override
	protected void onFinishXml(FileOutputStream out) throws Exception {
		
		serializer.endDocument();
		serializer.flush();
		
		out.write(writer.toString().getBytes("UTF-8"));
        out.flush();
	}


	@Override
	protected void writeStartTag(String name) throws Exception {
		
		// A null namespace writes plain, unprefixed names; writeAttribute does the same.
		serializer.startTag(null, name);
	}


	@Override
	protected void writeEndTag(String name) throws Exception {
		
		serializer.endTag(null, name);
	}


	@Override
	protected void writeAttribute(String key, String value) throws Exception {
		
		serializer.attribute(null, key, value);
	}


	@Override
	protected void writeText(String text) throws Exception {

		serializer.text(text);
	}
}
