// Stand-in for the host platform's fuzzy search listener of a base data field.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void fuzzySearch(BasedataFuzzySearchEvent e);
}
