/*
 * Runs real sh, true and printf children through the Subprocess.exec overloads and checks what
 * comes back: captured stdout and stderr, a BadExitCodeException that carries the whole
 * ShellResult, a timeout that kills the child but keeps its earlier output, stdin text and extra
 * environment reaching the child, and a LinePumpThread subclass that sees each line while the full
 * stdout is still captured.
 */
package com.vmware.subprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SubprocessTest {

  @Test
  void execReturnsOutputAndChecksExitCodeZero() throws Exception {
    ShellResult result = Subprocess.exec("sh", "-c", "echo out; echo err >&2");
    assertEquals(0, result.getExitCode());
    assertEquals("out\n", result.getStdout());
    assertEquals("err\n", result.getStderr());

    // The plain overload expects exit code 0, so exit 2 throws, and the exception still holds the
    // output written before the exit.
    BadExitCodeException e = assertThrows(BadExitCodeException.class,
        () -> Subprocess.exec("sh", "-c", "echo partial; echo why >&2; exit 2"));
    assertEquals(2, e.shellResult.exitCode);
    assertEquals("partial\n", e.shellResult.getStdout());
    assertEquals("why\n", e.shellResult.getStderr());
    assertEquals("Bad ExitCode: 2", e.getMessage());
  }

  @Test
  void timeoutKillsChildAndKeepsOutputSoFar() {
    long start = System.currentTimeMillis();
    SubprocessTimeoutException e = assertThrows(SubprocessTimeoutException.class,
        () -> Subprocess.exec(500L, "sh", "-c", "echo before; exec sleep 30"));
    assertEquals("before\n", e.stdout);
    assertTrue(System.currentTimeMillis() - start < 5000L, "child was not killed");
  }

  @Test
  void stdinEnvironmentAndExpectedExitCode() throws Exception {
    // The expected code 3 matches the script's exit 3, so no exception; cat echoes the stdin text
    // unchanged, with no added newline.
    ShellResult result = Subprocess.exec(3, "fed text", Map.of("GREETING", "hello"),
        "sh", "-c", "cat; echo $GREETING >&2; exit 3");
    assertEquals("fed text", result.getStdout());
    assertEquals("hello\n", result.getStderr());

    // true exits 0, which differs from the expected 3.
    assertThrows(BadExitCodeException.class, () -> Subprocess.exec(3, "", Map.of(), "true"));
    // A null expected code turns the check off, so exit 7 is returned instead of thrown.
    assertEquals(7, Subprocess.exec(null, 5000L, null, null, "sh", "-c", "exit 7").getExitCode());
  }

  @Test
  void linePumpSeesEachLine() throws Exception {
    List<String> lines = new CopyOnWriteArrayList<>();
    // onLine receives each line without its newline; a CopyOnWriteArrayList accepts adds made from
    // a thread other than the test's.
    Subprocess.PumpFactory watcher = (InputStream in, OutputStream out) -> new LinePumpThread(in, out) {
      @Override
      public void onLine(String line) {
        lines.add(line);
      }
    };
    // printf turns the literal backslash-n escapes into newlines, giving two lines for the pump
    // and the full text in stdout.
    ShellResult result = Subprocess.exec(0, 5000L, null, null, watcher, null, "printf", "one\\ntwo\\n");
    assertEquals(List.of("one", "two"), lines);
    assertEquals("one\ntwo\n", result.getStdout());
  }
}
