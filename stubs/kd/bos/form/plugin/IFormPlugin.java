// Stand-in of the platform's kd.bos.form.plugin.IFormPlugin.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
