package kd.bos.metadata.list;

import kd.bos.list.AvatarListColumn;
import kd.bos.list.ListColumn;

/**
 * The list column of a user's picture.
 */
public class AvatarListColumnAp extends PictureListColumnAp {

    @Override
    protected ListColumn createRuntimeControl() {
        return new AvatarListColumn();
    }
}
