/*
 * Wraps one task-centre navigation node. The number, name, parent, category, count and icon fields
 * live in the dynamic object, while the child nodes live only in a plain Java field. A menu tree
 * is therefore assembled in memory by calling setChildren on each node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskCenterNavigationEntityImpl extends AbstractEntity implements TaskCenterNavigationEntity {

    /**
     * Not one of the dynamic object's fields; it stays null until setChildren is called.
     */
    protected List<TaskCenterNavigationEntity> children;

    public TaskCenterNavigationEntityImpl() {
        super();
    }

    public TaskCenterNavigationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getNumber() {
        return getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public Long getParentid() {
        return getLong("parentid");
    }

    @Override
    public void setParentid(Long parentid) {
        dynamicObject.set("parentid", parentid);
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    public int getCount() {
        // Read with getInt, so the count is a primitive, unlike the boxed Long ids of this class.
        return dynamicObject.getInt("count");
    }

    @Override
    public void setCount(int count) {
        dynamicObject.set("count", count);
    }

    @Override
    public void setImgSrc(String imgSrc) {
        dynamicObject.set("imgsrc", imgSrc);
    }

    @Override
    public void setHoverImgSrc(String hoverImgSrc) {
        dynamicObject.set("hoverimgsrc", hoverImgSrc);
    }

    @Override
    public void setMenuSvg(String menuSvg) {
        dynamicObject.set("menusvg", menuSvg);
    }

    @Override
    public List<TaskCenterNavigationEntity> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<TaskCenterNavigationEntity> children) {
        // Keeps the given list itself, not a copy, so later changes to that list show through
        // getChildren.
        this.children = children;
    }
}
