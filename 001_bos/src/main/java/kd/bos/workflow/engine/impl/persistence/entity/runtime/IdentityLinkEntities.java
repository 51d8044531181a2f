package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * The identity links of a task, in the order they were made. Each link is there once, so the
 * links may be held as a list or as a set.
 */
public class IdentityLinkEntities extends ArrayList<IdentityLinkEntity> implements Set<IdentityLinkEntity> {

    private static final long serialVersionUID = 1L;

    /**
     * Copies the links in the order given. Duplicates are not taken out, so each link must be
     * passed once to keep the set rule. Equality and hash follow the list, so order counts.
     */
    public IdentityLinkEntities(Collection<IdentityLinkEntity> links) {
        super(links);
    }
}
