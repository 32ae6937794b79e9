-- The example's databases on MariaDB: two shards, each a master and two read pools, one database a pool;
-- the table users on each master; the user that the example connects with over TCP.
CREATE DATABASE IF NOT EXISTS mermaid_shard0_master;
CREATE DATABASE IF NOT EXISTS mermaid_shard0_read1;
CREATE DATABASE IF NOT EXISTS mermaid_shard0_read2;
CREATE DATABASE IF NOT EXISTS mermaid_shard1_master;
CREATE DATABASE IF NOT EXISTS mermaid_shard1_read1;
CREATE DATABASE IF NOT EXISTS mermaid_shard1_read2;

CREATE TABLE IF NOT EXISTS mermaid_shard0_master.users (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL);
CREATE TABLE IF NOT EXISTS mermaid_shard1_master.users (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL);

CREATE USER IF NOT EXISTS 'mermaid'@'localhost' IDENTIFIED BY 'mermaid';
GRANT ALL ON `mermaid\_%`.* TO 'mermaid'@'localhost';
