CREATE TABLE IF NOT EXISTS pigeon_queue_message (
  id BIGINT PRIMARY KEY,
  status VARCHAR(20) NOT NULL,
  reconsume_time INT DEFAULT 0 NOT NULL,
  instance_id VARCHAR(100)
);
