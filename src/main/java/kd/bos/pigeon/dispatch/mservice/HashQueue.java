package kd.bos.pigeon.dispatch.mservice;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

// A thread-safe blocking FIFO whose entries are each filed under a key.
public class HashQueue<K, V> {
  private final LinkedList<Map.Entry<K, V>> entryList = new LinkedList<>();

  public synchronized void put(K key, V value) throws InterruptedException {
    entryList.addLast(new SimpleEntry<>(key, value));
    notifyAll();
  }

  public synchronized void addFirst(K key, V value) {
    entryList.addFirst(new SimpleEntry<>(key, value));
    notifyAll();
  }

  public synchronized V take() throws InterruptedException {
    while (entryList.isEmpty()) {
      wait();
    }
    return entryList.removeFirst().getValue();
  }

  // Moves every entry of the key that the predicate accepts to the tail, in their order.
  public synchronized void moveMatchToEnd(K key, Predicate<? super V> predicate) {
    List<Map.Entry<K, V>> matchList = new ArrayList<>();
    for (Iterator<Map.Entry<K, V>> iterator = entryList.iterator(); iterator.hasNext(); ) {
      Map.Entry<K, V> entry = iterator.next();
      if (Objects.equals(key, entry.getKey()) && predicate.test(entry.getValue())) {
        iterator.remove();
        matchList.add(entry);
      }
    }
    entryList.addAll(matchList);
  }

  public synchronized int size() {
    return entryList.size();
  }
}
