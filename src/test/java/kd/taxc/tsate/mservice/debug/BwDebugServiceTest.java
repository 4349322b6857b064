/*
 * Exercises the template debug service by loading the JSON run description runs/debug-vm.json and
 * handing it to Run.run, whose result is the rendered text. runFile and render read the file again
 * on every call, so each render starts from the unmodified description. The tests check the output
 * of the directives, the template size limit enforced by debugVm, and that a directive error ends
 * rendering at that point.
 */
package kd.taxc.tsate.mservice.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Run;

class BwDebugServiceTest {

    private static JSONObject runFile() throws Exception {
        return JSONObject.parseObject(Files.readString(Path.of("runs/debug-vm.json")));
    }

    /**
     * Only argument index 1 of entry.args is replaced, so the other arguments stay as the file
     * gives them. The template must therefore sit second in the file's entry.
     */
    private static Object render(String template) throws Exception {
        JSONObject run = runFile();
        JSONArray args = run.getJSONObject("entry").getJSONArray("args");
        args.set(1, template);
        return Run.run(run.toJSONString()).result;
    }

    @Test
    void rendersDataWithTheDirectives() throws Exception {
        // The description is run unchanged, so the template stored in the file renders its own
        // data.
        Object result = Run.run(Files.readString(Path.of("runs/debug-vm.json"))).result;
        assertEquals("<r><tax>26.00</tax><half>100.0</half><org>Org A/91110000TEST00001</org></r>", result);
        // a quotient with no exact decimal form is rounded to 34 significant digits
        assertEquals("66.66666666666666666666666666666667|66.66666666666666666666666666666667",
                render("#cal($data.amount \"/3\")|#calValue($data.amount \"/3\")"));
    }

    @Test
    void refusesATemplateOver200Kb() {
        // MaxSize + 1 is the smallest length that must be refused.
        String big = "x".repeat(BwDebugService.MaxSize + 1);
        // debugVm wraps the size failure in another exception, so the limit appears in the cause's
        // message rather than in the outer one's.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BwDebugService().debugVm("{}", big));
        assertTrue(e.getCause().getMessage().contains(String.valueOf(BwDebugService.MaxSize)));
    }

    @Test
    void directiveErrorsStopTheRender() throws Exception {
        // a wrong argument count is the directive's own error: rendering stops there
        assertEquals("A", render("A#query($x \"bastax_taxorg\" \"id\")B"));
        assertEquals("A", render("A#cal($data.amount)B"));
        // #query by condition gives a list; #calValue with 2 arguments writes the result
        assertEquals("1:Org A|250", render("#query($rows \"bastax_taxorg\" \"id,name\" \"name=Org A\")$rows.size():$rows[0].name|#calValue($data.amount \"+50\")"));
    }
}
