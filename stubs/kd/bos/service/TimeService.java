// Stand-in of the platform's kd.bos.service.TimeService: the time service a filter builder uses.
package kd.bos.service;

public class TimeService {
}
