// Stand-in for the host platform's prompt word cache: the texts are kept in the default language
// only, so every language gets the source text.
package kd.bos.dataentity.resource.cache;

public class PromptWordCacheNew {

    public String getPromptWord(String srcTran, String resId, String language, String projectNum) {
        return srcTran;
    }
}
