/*
 * Declares nothing; implementing it only adds the type to a class.
 */
package kd.bos.mservice.svc.attach;

public interface IAttachmentMobTableColumn {
}
