// Stand-in of the platform's kd.bos.entity.NumberFormatProvider.
package kd.bos.entity;

public class NumberFormatProvider {
}
