package kd.bos.attachment.manage;

import java.util.List;

/**
 * 统一附件接口
 */
public interface IAttachManageService {
    /**
     * 保存附件信息
     * @param attachList 附件信息列表
     * @return 附件引用
     */
    List<String> saveAttach(List<AttachInfo> attachList);

    /**
     * 获取对应的文件路径
     * @param attachOriNo　附件引用凭证
     * @return 转换成path的附件引用凭证，无法转换时返回原凭证
     */
    String getAttachPath(String attachOriNo);

    /**
     * 删除附件信息，并返回文件路径及引用数，附件服务需要自己释放附件
     * @param fileNo 附件引用凭证
     * @return 附件摘要
     */
    AttachIdentify removeAttach(String fileNo);


    /**
     * 获取附件信息
     * @param attachNo 附件标识
     * @return 附件信息
     */
    AttachInfo getAttachInfo(String attachNo);
}
