/*
 * Immutable, serializable message with a numeric id and a text body, carried as a task's payload
 * in remote dispatch calls.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonMessageDTO implements Serializable {
  private final Long id;
  private final String body;

  public PigeonMessageDTO(Long id, String body) {
    this.id = id;
    this.body = body;
  }

  public Long getId() {
    return id;
  }

  public String getBody() {
    return body;
  }
}
