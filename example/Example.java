/*
 * The library's short example: what a caller of JalveTro does, run against the stand-in
 * trueGuide server started as the README says.
 * Run: java -cp target/classes example/Example.java [HOST PORT]
 */
import java.util.List;

import jalvetro.JalveTro;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        // With fewer than two arguments both defaults apply, so a lone host argument is ignored
        // and the run targets localhost on port 5050.
        String host = args.length > 1 ? args[0] : "localhost";
        String port = args.length > 1 ? args[1] : "5050";
        // Module, role and user fields are set before any request, since the calls below read them
        // from the same instance.
        JalveTro tro = new JalveTro(host, port);
        tro.Module_ID = "attendance";
        tro.Role_id = "teacher";
        tro.userid = "u1";

        if (tro.collect_startup_info())
        {
            System.out.println("version " + tro.app_version_in_db + " at " + tro.app_link);
        }
        else
        {
            failed("collect_startup_info", tro);
        }

        if (tro.get_my_async_ids_and_info())
        {
            // Each pass hands back the previous index to get the next one until -1; the message is
            // read at i - 1 and the asyncId field is printed as it stands after each step.
            for (int i = tro.getNextAsyncId(tro.asyncids, 0); i != -1; i = tro.getNextAsyncId(tro.asyncids, i))
            {
                System.out.println("async " + tro.asyncId + ": " + tro.getAsyncMessage(i - 1));
            }
        }
        else
        {
            failed("get_my_async_ids_and_info", tro);
        }

        String query = "tversionctrltbl.version#?&tversionctrltbl.role#?&tversionctrltbl.module_?#='attendance'";
        // The query's length is passed alongside the query itself.
        if (tro.performFulloperation(503, query.length(), query))
        {
            List versions = tro.GetValuesFromTbl("tversionctrltbl.version");
            List roles = tro.GetValuesFromTbl("tversionctrltbl.role");
            // The two lists are walked by one index, so roles must hold at least as many entries
            // as versions.
            for (int i = 0; i < versions.size(); i++)
            {
                System.out.println("attendance " + versions.get(i) + " for " + roles.get(i));
            }
        }
        else
        {
            failed("performFulloperation", tro);
        }
    }

    /**
     * Only reports the failure; main goes on to its next call.
     */
    private static void failed(String call, JalveTro tro)
    {
        // error_code is read into a local before handleerror() runs, so the printed code is the
        // one left by the failed call.
        int code = tro.error_code;
        System.out.println(call + " failed: error_code " + code + " " + tro.handleerror());
    }
}
