/*
 * Nothing is declared here, so implementing it requires no code.
 */
package kd.bos.mservice.svc.picture;

public interface IPictureListColumnAp {
}
