create table if not exists jobs (
    id serial primary key,
    nom varchar(255) not null,
    description text,
    planification varchar(255),
    parametres text,
    job_type varchar(255),
    login varchar(255) not null,
    datemaj timestamp,
    jobnextid integer,
    codegestionnaires varchar(255)
);
create table if not exists jobs_execution (
    id serial primary key,
    job_id integer not null,
    execution_timestamp timestamp not null,
    codestatut integer
);
create table if not exists jobs_journal (
    job_execution_id integer not null,
    date timestamp,
    status varchar(255),
    value text,
    station varchar(255)
);
create table if not exists jobs_execution_files (
    jobexecutionid integer not null,
    nomfichier varchar(255) not null,
    statut varchar(255)
);
create table if not exists utilisateurs (
    login varchar(255) primary key,
    admin varchar(1),
    metadata varchar(1),
    code_contributeur integer
);
create table if not exists parametres (
    parametre varchar(255) primary key,
    valeur text
);
