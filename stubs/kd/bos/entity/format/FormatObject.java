// Stand-in of the platform's kd.bos.entity.format.FormatObject: a user's display formats.
package kd.bos.entity.format;

public class FormatObject {
}
