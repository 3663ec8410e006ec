package com.bratetix.taobaobei.module.message.xml;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Chat message extension for a picture or voice message:
 * {@code <fileinfo xmlns="..."><filename>url</filename><type>n</type><time>ms</time></fileinfo>}.
 * type is 1 for a picture and 2 for a voice message, time the voice length. No provider is
 * registered, so a received one arrives as a DefaultExtensionElement, which is how XmppService
 * reads it.
 */
public class FileXML implements ExtensionElement {

    public static final String ELEMENT = "fileinfo";
    public static final String NAMESPACE = "taobaobei:fileinfo";

    private String filename;
    private int type;
    private long time;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("filename", filename);
        xml.element("type", String.valueOf(type));
        xml.element("time", String.valueOf(time));
        xml.closeElement(this);
        return xml;
    }
}
