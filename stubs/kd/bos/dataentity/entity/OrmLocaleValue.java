// Stand-in of the platform's kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language
// text field, one text for every language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
