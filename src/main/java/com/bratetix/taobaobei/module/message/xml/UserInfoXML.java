package com.bratetix.taobaobei.module.message.xml;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Chat message extension with the sender's name and avatar stamp:
 * {@code <userinfo xmlns="..."><avatar>..</avatar><name>..</name></userinfo>}. No provider is
 * registered for it, so a received one arrives as a DefaultExtensionElement whose child values are
 * read by name ("avatar", "name"), which is how XmppService reads it.
 */
public class UserInfoXML implements ExtensionElement {

    public static final String ELEMENT = "userinfo";
    public static final String NAMESPACE = "taobaobei:userinfo";

    private String avatar;
    private String name;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    /**
     * Values are escaped; an empty or null value leaves its child out.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("avatar", avatar);
        xml.optElement("name", name);
        xml.closeElement(this);
        return xml;
    }
}
