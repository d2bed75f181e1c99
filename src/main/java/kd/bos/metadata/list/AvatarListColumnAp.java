package kd.bos.metadata.list;

import kd.bos.list.AvatarListColumn;
import kd.bos.list.ListColumn;

/**
 * The list column of a user's picture.
 */
public class AvatarListColumnAp extends PictureListColumnAp {
    private static final long serialVersionUID = 1L;

    @Override
    protected ListColumn createRuntimeControl() {
        // Every picture column setting is inherited; only the runtime control differs.
        return new AvatarListColumn();
    }
}
