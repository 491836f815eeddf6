-- Table of the sample bean-managed entity bean Account (samples/entity-ejb); applied on every run.
create table if not exists hpas_entity_account (
  id varchar(64) primary key,
  owner varchar(128),
  balance integer not null
);
