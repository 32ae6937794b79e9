-- FC_Log: read by DBConfigTimecutVDataSource and DSAvailableTimerTask on each read pool (MySQL syntax).
-- timecut: one row per period slave, months as yyyyMM; each period needs two rows or more (the host may repeat).
-- underopmark: while it holds any row, the pool counts as unavailable.
CREATE SCHEMA IF NOT EXISTS FC_Log;

CREATE TABLE IF NOT EXISTS FC_Log.timecut (
    beginmonth CHAR(6) NOT NULL,
    endmonth CHAR(6) NOT NULL,
    host VARCHAR(64) NOT NULL,
    port INT NOT NULL
);

CREATE TABLE IF NOT EXISTS FC_Log.underopmark (
    id INT
);
