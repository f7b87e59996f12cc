// Stand-in of the platform's kd.bos.dataentity.entity.ILocaleString: a text per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String get(String localeId);
}
