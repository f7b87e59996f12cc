// Stand-in of the platform's kd.bos.servicehelper.user.UserService: the user service a filter
// builder uses.
package kd.bos.servicehelper.user;

public class UserService {
}
