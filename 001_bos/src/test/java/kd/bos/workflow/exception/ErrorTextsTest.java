/*
 * Checks the fixed texts of the workflow error enums and of Solution, and how the add-sign
 * exception builds its message and reports retry. Lookups by code are checked for a known code and
 * for unknown, empty and null codes, which must answer null and false rather than throw.
 */
package kd.bos.workflow.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;

class ErrorTextsTest {

    @Test
    void apiCodesAnswerTheirTextAndUnknownCodesNothing() {
        assertEquals("该流程实例不存在，请检查参数是否正确。", EngineAPIExceptionEnum.getDescByCode("39502"));
        assertTrue(EngineAPIExceptionEnum.isExistCode("39502"));
        // 39506 is skipped by the enum; 39045 belongs to the task codes only
        for (String code : new String[] {"39506", "39045", "", null}) {
            // An empty or null code gets null here as well, so callers may pass a missing code
            // without a check first.
            assertNull(EngineAPIExceptionEnum.getDescByCode(code));
            assertFalse(EngineAPIExceptionEnum.isExistCode(code));
        }
        // The "%s" placeholder comes back unformatted; getDesc returns the raw template.
        assertEquals("参数:%s为空，请检查。", TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc());
        assertEquals("39045", TaskErrorCodeEnum.PERMISSION_DENIED.getCode());
    }

    @Test
    void solutionsGiveTheirRemedyText() {
        assertEquals("未设置节点的参与人，请在“异常监控”中动态调整。", Solution.NULL_PARTICIPANT.getDesc());
        // DEFAULT takes two positional arguments, so a caller formats it with two values in that
        // order.
        assertEquals("%1$s 相关信息：%2$s", Solution.DEFAULT.getDesc());
    }

    @Test
    void addSignWithoutElementIsARetriedParticipantError() {
        ErrorCode code = new ErrorCode("bos.wf.addsign", "no element %s");
        // The trailing argument "n1" fills the ErrorCode's template: "no element %s" becomes "no
        // element n1". The solution text does not come from the code but from the exception class.
        WFAddSignNoElementException e = new WFAddSignNoElementException(null, code, "n1");
        // Being a WFNullParticipantException, it is also caught by handlers of missing
        // participants, and it asks for a retry.
        assertTrue(e instanceof WFNullParticipantException);
        assertTrue(e.needsRetry());
        assertEquals("addSignNoEelement", e.getType());
        assertEquals("未获取到加签节点信息，请稍后重试。", e.getSolution());
        assertEquals("no element n1", e.getMessage());
        assertEquals(code, e.getErrorCode());
    }
}
