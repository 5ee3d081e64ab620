// Stand-in for the MobTools JSON helper: hands the conversion on to org.json, which Android ships.
package m.framework.utils;

import java.util.HashMap;

import org.json.JSONObject;

public class Hashon {

	public String fromHashMap(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}
}
