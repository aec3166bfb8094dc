/*
 * Holds state for one parse: a table name, record counters, and an array of string maps whose
 * length is fixed at construction.
 */
package jalvetro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class parsedobject
{
    int records_count = 0;
    int current_record = 0;
    String tblname;
    int curMapindex = -1;
    int rec = 50;
    public Map<String, String>[] mapsVals = null;
  
    parsedobject(int count) {
        tblname = "";
        rec = count;
        // Every slot starts null, and a negative count makes this allocation throw
        // NegativeArraySizeException.
        mapsVals = new HashMap[count];
    }
   
    public Map<String,String> retmap = new HashMap<>();
    public List<String> da = new ArrayList<>();

}
