// Stand-in of the platform's kd.bos.login.LoginClientEnum.
package kd.bos.login;

public enum LoginClientEnum {
    WEB
}
