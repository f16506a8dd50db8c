-- The v3NLP database: every table the code reads or writes. Safe to load again: nothing that
-- exists is dropped.
--   mariadb -uroot < sql/schema.sql
CREATE DATABASE IF NOT EXISTS v3nlp;
USE v3nlp;

-- DBWriter (schemaName v3nlp): one Annotations row per annotation, a Spans row placing it in
-- its document, a Features row per feature.
CREATE TABLE IF NOT EXISTS Annotations (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  version VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS Spans (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  document_id BIGINT,
  annotation_id BIGINT,
  start_offset BIGINT,
  end_offset BIGINT
);
CREATE TABLE IF NOT EXISTS Features (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  annotation_id BIGINT,
  name VARCHAR(255),
  value TEXT
);

-- The statistics writers (tableName v3nlp.TokenStats and so on), one row per document and item.
CREATE TABLE IF NOT EXISTS TokenStats (
  TIUDocumentSID BIGINT,
  token VARCHAR(255),
  count INT
);
CREATE TABLE IF NOT EXISTS SentenceStats (
  TIUDocumentSID BIGINT,
  sentence_number INT,
  sentence_length BIGINT
);
CREATE TABLE IF NOT EXISTS SectionStats (
  TIUDocumentSID BIGINT,
  section VARCHAR(255),
  categories VARCHAR(255),
  count INT
);
CREATE TABLE IF NOT EXISTS NounPhraseStats (
  TIUDocumentSID BIGINT,
  nounphrase TEXT,
  count INT
);

-- DBRepository (db.table v3nlp.Reports, report.id.field id, report.text.field text).
CREATE TABLE IF NOT EXISTS Reports (
  id INT PRIMARY KEY,
  text TEXT
);
INSERT IGNORE INTO Reports (id, text) VALUES
  (1, 'CHIEF COMPLAINT: Chest pain.\nHISTORY: 58 year old man with chest pain since Monday. Denies fever.\nPLAN: Aspirin 81 mg daily. ECG today.\n'),
  (2, 'CHIEF COMPLAINT: Cough.\nHISTORY: Productive cough for two weeks and mild shortness of breath. Current smoker.\nVITALS: BP 128/82.\nPLAN: Chest x-ray. Amoxicillin 500 mg three times daily.\n'),
  (3, 'CHIEF COMPLAINT: Headache.\nHISTORY: Migraine with nausea. No vision loss.\nPLAN: Sumatriptan as needed. Head CT if it gets worse.\n');

-- SchedulerDAO (scheduler.db.table v3nlp.Tasks): one task a report, by the report's id; status
-- is a TaskState code (U unassigned, A assigned).
CREATE TABLE IF NOT EXISTS Tasks (
  id INT PRIMARY KEY,
  status CHAR(1) NOT NULL DEFAULT 'U',
  assigned_to VARCHAR(30),
  last_updated DATETIME NULL,
  message TEXT
);

-- SessionDAO (session.db.table v3nlp.Sessions), which also creates it if it is missing.
CREATE TABLE IF NOT EXISTS Sessions (
  client_id VARCHAR(30) NOT NULL DEFAULT '',
  session_timestamp CHAR(14) NOT NULL DEFAULT '',
  PRIMARY KEY (client_id, session_timestamp)
);
