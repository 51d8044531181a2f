// Stand-in for the host platform's form micro-service (named when its operations are invoked).
package kd.bos.mservice.form;

public interface FormService {
}
