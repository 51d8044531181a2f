package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node of the task centre's navigation: a user's own folder is stored (entity
 * "wf_taskcenternavigation": userid, number, name, parentid, 0 at the top); the other nodes are
 * built for the menu. Besides its place in the tree a node shows a count, an icon and its
 * category.
 */
public interface TaskCenterNavigationEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    /**
     * 0 marks a folder at the top of the tree; a child holds its parent's id.
     */
    Long getParentid();

    void setParentid(Long parentid);

    void setCategory(String category);

    /**
     * How many items the node holds.
     */
    int getCount();

    void setCount(int count);

    void setImgSrc(String imgSrc);

    void setHoverImgSrc(String hoverImgSrc);

    /**
     * The icon font class of the node in the menu.
     */
    void setMenuSvg(String menuSvg);

    /**
     * The nodes below this one in the menu. They are built for the menu rather than loaded with
     * the row.
     */
    List<TaskCenterNavigationEntity> getChildren();

    void setChildren(List<TaskCenterNavigationEntity> children);
}
