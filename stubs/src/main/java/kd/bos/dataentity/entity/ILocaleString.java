// Stand-in for the host platform's multi-language text: one value per language code.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
}
