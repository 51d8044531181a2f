/*
 * Checks that a new delegation from an assignor to a trustee is validated against the active
 * delegations already stored. A direct reverse delegation gives the mutual error, and a longer
 * path from the trustee back to the assignor gives the ring error. Both messages are built from
 * the user names. A chain that never comes back passes.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.exception.WFErrorCode;

class ValidateDelegateSettingCmdTest {

    private static void user(long id, String name) {
        save("bos_user", "id", id, "name", name, "number", name, "enable", "1");
    }

    /**
     * Each delegation is stored with status 1; the validation reads these rows, not the users.
     */
    private static void delegation(long assignorId, long trusteeId) {
        save("wf_delegatesetting", "assignorid", assignorId, "trusteeid", trusteeId, "status", "1");
    }

    private static void validate(Long assignorId, Long trusteeId) {
        CONFIG.getCommandExecutor().execute(new ValidateDelegateSettingCmd(null, assignorId, trusteeId));
    }

    @Test
    void mutualAndRingDelegationsAreRefusedAndAChainPasses() {
        user(1101L, "Ann");
        user(1102L, "Bob");
        delegation(1102L, 1101L);
        // Bob already delegates to Ann, so Ann to Bob would be mutual.
        KDBizException mutual = assertThrows(KDBizException.class, () -> validate(1101L, 1102L));
        assertEquals(WFErrorCode.existsMutualDelegateError("Ann", "Bob").getMessage(), mutual.getMessage());

        // 1203 -> 1201 and 1202 -> 1203 stand, so 1201 -> 1202 would close the ring
        user(1201L, "Cid");
        user(1202L, "Dan");
        // User 1203 is never saved; the ring is found from the delegation rows alone.
        delegation(1203L, 1201L);
        delegation(1202L, 1203L);
        KDBizException ring = assertThrows(KDBizException.class, () -> validate(1201L, 1202L));
        assertEquals(WFErrorCode.existsDelegateRingError("Cid", "Dan").getMessage(), ring.getMessage());

        delegation(1301L, 1302L);
        // 1301 to 1302 exists and 1302 to 1303 only extends it, so no exception is thrown.
        validate(1302L, 1303L);
    }
}
